/*
 * Stand-in for the phone's video device: shadows the emulator's Manager, whose
 * createPlayer(String) returns null. Its player keeps the Player states, tells its listeners
 * and shows the locator as an Item.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

public final class Manager
{
    /**
     * Unlike the MMAPI Manager, which rejects a null locator with IllegalArgumentException, this
     * returns a player for any locator.
     */
    public static Player createPlayer(String locator)
    {
        return new VideoDevice(locator);
    }

    private static final class VideoDevice implements Player, VideoControl
    {
        private final String locator;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private int loopCount = 1;
        private long mediaTime;
        private StringItem item;

        VideoDevice(String locator)
        {
            this.locator = locator;
        }

        private void check()
        {
            if (state == CLOSED)
                throw new IllegalStateException("closed");
        }

        private void tell(String event, Object data)
        {
            for (int i = 0; i < listeners.size(); i++)
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }

        public synchronized void realize() throws MediaException
        {
            check();
            if (state == UNREALIZED)
                state = REALIZED;
        }

        public synchronized void prefetch() throws MediaException
        {
            realize();
            if (state == REALIZED)
                state = PREFETCHED;
        }

        public synchronized void start() throws MediaException
        {
            prefetch();
            if (state == PREFETCHED)
            {
                state = STARTED;
                tell(PlayerListener.STARTED, new Long(mediaTime));
            }
        }

        public synchronized void stop() throws MediaException
        {
            check();
            if (state == STARTED)
            {
                state = PREFETCHED;
                tell(PlayerListener.STOPPED, new Long(mediaTime));
            }
        }

        public synchronized void deallocate()
        {
            check();
            if (state == STARTED)
            {
                state = PREFETCHED;
                tell(PlayerListener.STOPPED, new Long(mediaTime));
            }
            if (state == PREFETCHED)
                state = REALIZED;
        }

        public synchronized void close()
        {
            if (state != CLOSED)
            {
                state = CLOSED;
                tell(PlayerListener.CLOSED, null);
            }
        }

        public long setMediaTime(long now) throws MediaException
        {
            check();
            mediaTime = now < 0 ? 0 : now;
            return mediaTime;
        }

        public long getMediaTime()
        {
            return mediaTime;
        }

        public int getState()
        {
            return state;
        }

        public long getDuration()
        {
            return TIME_UNKNOWN;
        }

        public String getContentType()
        {
            return "video/3gpp";
        }

        /**
         * The count is stored and never read. MMAPI rejects a count of 0 with
         * IllegalArgumentException, which this does not.
         */
        public void setLoopCount(int count)
        {
            loopCount = count;
        }

        public void addPlayerListener(PlayerListener listener)
        {
            if (listener != null && !listeners.contains(listener))
                listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener)
        {
            listeners.removeElement(listener);
        }

        public Control[] getControls()
        {
            return new Control[] { this };
        }

        /**
         * MMAPI throws IllegalStateException while the player is unrealized or closed; this
         * returns the control in any state.
         */
        public Control getControl(String type)
        {
            if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type))
                return this;
            return null;
        }

        public Object initDisplayMode(int mode, Object arg)
        {
            if (mode != USE_GUI_PRIMITIVE)
                throw new IllegalArgumentException();
            if (item == null)
                item = new StringItem(null, locator);
            return item;
        }
    }
}
