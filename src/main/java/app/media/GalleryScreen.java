/*
 * Shows a horizontal strip of icon tiles built from the GALLERY/ITEM entries of the current
 * document. Left and right move the selection, and fire downloads the selected item's source on a
 * background thread. A comma-separated source is fetched part by part. The first part becomes the
 * shown frame, and when there are several parts every part is written to the "gallery_cache"
 * record store, which update() replays forwards and backwards at the item's speed. onProgress
 * merges per-part percentages and clears loadingThread on completion; paint, handleKey and
 * updateStatus treat that field as the busy flag, and sessionId discards callbacks from an older
 * session. Once a frame is shown, the strip slides off after five idle seconds, and an optional
 * description panel rises from the bottom and later sinks again.
 */
package app.media;

import app.feed.BaseScreen;
import app.feed.FeedLoader;
import app.feed.ImageCache;
import app.feed.Palette;
import app.core.AppResources;
import app.core.Screen;
import app.xml.XmlDocument;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GalleryScreen implements Palette, Screen, Runnable
{
    /**
     * Created once by ensureDelegate; every Screen method that forwards to it skips the call while
     * it is null.
     */
    private Screen delegate;
    private Image iconBackground;
    private Image[] icons;
    private String[] sources, titles, descriptions;
    private int itemCount, selectedIndex;
    private long lastInputTime;
    /**
     * scrollX is the strip's horizontal offset and moves in whole tile widths. scrollY is 0 while
     * the strip is shown and goes negative while it hides, down to -(tile height + 10).
     */
    private int scrollX = 0, scrollY = 0, visibleCount;
    private int sessionId;
    private boolean[] controls;
    /**
     * loadProgress is the overall percentage across all parts. partCount is the number of
     * comma-separated parts, and partIndex is the 1-based part currently downloading.
     */
    private int loadProgress, partCount, partIndex;
    /**
     * Non-null from the fire press until onProgress sees the last part finish, or until onError or
     * run's failure branch clears it.
     */
    private Thread loadingThread;
    private Image currentFrame;
    private int[] speeds;
    private long lastSwitchTime;
    /**
     * frameIndex is 0-based and maps to cache record frameIndex + 1. fadeOffset grows by 10 per
     * update until it reaches half the screen height. loadedFrames counts the parts stored so far.
     */
    private int frameIndex, fadeOffset, loadedFrames;
    /**
     * reversing true makes update step frameIndex upward, and false makes it step downward. Fire
     * on a control item sets both request flags, so the animation keeps running until it next
     * reaches frame 0, where continueRequested is cleared and the stop takes hold.
     */
    private boolean stopRequested, continueRequested, reversing;
    /**
     * descriptionY is the panel's offset from the bottom edge, negative while the panel is raised.
     * descriptionHeight is the panel's height in pixels.
     */
    private int descriptionY = 0, descriptionHeight = 0;
    private Screen descriptionForm;
    /**
     * Time the slide-in finished; the panel then stays up for five seconds before sinking.
     */
    private long descriptionShownAt;
    private boolean descriptionSliding;

    /**
     * Picks one of three status lines. When idle with the strip shown, it shows the retrieve hint
     * with the flag set. While loading, it shows an empty status. When idle with the strip hidden,
     * it shows the overview hint.
     */
    private void updateStatus()
    {
        if(loadingThread == null && scrollY == 0)
        {
            AppResources.setStatus(AppResources.getString("str.gallery.retrieve"), true);
        }
        else
        {
            if(loadingThread != null)
            {
                AppResources.setStatus("", false);
            }
            else
            {
                AppResources.setStatus(AppResources.getString("str.gallery.overview"), false);
            }
        }
    }

    private void ensureDelegate()
    {
        if(delegate == null)
        {
            delegate = AppResources.createView("pharo.design");
        }
    }

    /**
     * Rebuilds every per-item array from the document and resets selection, scroll and loader
     * state, so a previous load's thread reference is dropped.
     */
    public final void configure(int viewId, int option, XmlDocument layout, boolean shown)
    {
        // Kept so onProgress, onError and run can ignore work that belongs to an earlier session.
        this.sessionId = viewId;
        this.ensureDelegate();

        if(this.delegate != null)
        {
            this.delegate.configure(viewId, option, layout, shown);
        }

        this.descriptionForm = null;
        String value = null;

        XmlDocument document = BaseScreen.getDocument();
        ImageCache cache = BaseScreen.activeData;
        this.itemCount = 0;
        this.loadingThread = null;
        this.selectedIndex = 0;
        this.scrollX = 0;
        this.icons = null;
        this.sources = null;
        this.titles = null;
        if(document != null)
        {
            // find takes 1-based positions, and the second slot is probed upward until no ITEM is
            // found. With three items, positions 1 to 3 match and 4 fails, giving a count of 3.
            int[] positions = new int[] {1, 1};
            while(document.find("GALLERY/ITEM", positions) != null)
            {
                ++positions[1];
            }

            this.itemCount = positions[1] - 1;
            // With zero items the arrays stay null; handleKey returns before indexing them, and
            // paintItems draws no tiles.
            if(this.itemCount > 0)
            {
                this.icons = new Image[this.itemCount];
                this.sources = new String[this.itemCount];
                this.titles = new String[this.itemCount];
                this.descriptions = new String[this.itemCount];
                this.controls = new boolean[this.itemCount];
                this.speeds = new int[this.itemCount];
                int i = 0;

                while(i < this.itemCount)
                {
                    positions[1] = i + 1;
                    XmlDocument item = document.find("GALLERY/ITEM", positions);
                    // An ITEM without an icon attribute keeps null source, title and description,
                    // false control and speed 0.
                    value = AppResources.getAttribute(item, "icon");
                    String speed;
                    if(value != null)
                    {
                        // A value starting with "/" is loaded as a bundled resource. Any other
                        // value is read from stored images first and then from the shared
                        // ImageCache.
                        if(value.indexOf("/") == 0)
                        {
                            this.icons[i] = AppResources.loadImage(value, false);
                        }
                        else
                        {
                            this.icons[i] = AppResources.readCachedImage(value);
                            if(this.icons[i] == null)
                            {
                                this.icons[i] = (Image)cache.get(value);
                            }
                        }

                        this.sources[i] = AppResources.getAttribute(item, "src");
                        this.titles[i] = AppResources.getAttribute(item, "title");
                        this.descriptions[i] = AppResources.getAttribute(item, "description");
                        this.controls[i] = false;
                        value = AppResources.getAttribute(item, "control");
                        // Any control value containing the substring "true" marks the item as
                        // controllable.
                        if(value != null && value.indexOf("true") > -1)
                        {
                            this.controls[i] = true;
                        }

                        speed = AppResources.getAttribute(item, "speed");
                        // Frame delay in milliseconds. It defaults to 200 when the attribute is
                        // absent, empty or not an integer; for example "150" gives 150, and "fast"
                        // gives 200.
                        this.speeds[i] = 200;
                        if(speed != null && speed.length() > 0)
                        {
                            try
                            {
                                this.speeds[i] = Integer.parseInt(speed);
                            }
                            catch(Exception e)
                            {
                                this.speeds[i] = 200;
                            }
                        }
                    }

                    ++i;
                }
            }
        }

        this.iconBackground = AppResources.loadImage("/gallery_iconbg.png", false);
        if(this.iconBackground != null)
        {
            int margin = AppResources.getMargin();
            // Whole tiles that fit between the side margins; for example a 240-pixel screen, a
            // 10-pixel margin and 50-pixel tiles give 220 / 50 = 4.
            this.visibleCount = (AppResources.screenWidth - (margin << 1)) / this.iconBackground.getWidth();
        }

        // A new load starts with the first item selected, the strip shown and the idle timer
        // restarted.
        this.scrollY = 0;
        this.lastInputTime = System.currentTimeMillis();
        this.updateStatus();
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        this.ensureDelegate();
        if(this.delegate != null)
        {
            this.delegate.setBounds(x, y, width, height);
        }
    }

    /**
     * Forwards the key to the delegate first, then handles navigation, control and loading keys in
     * that order. Several blocks can run for one call.
     */
    public final void handleKey(int keyCode, int action)
    {
        if(this.delegate != null)
        {
            this.delegate.handleKey(keyCode, action);
        }

        // The selection moves only while the strip is shown, and any left press shows the strip
        // again.
        if(action == Canvas.LEFT)
        {
            if(this.scrollY == 0)
            {
                int tileX = 0;

                // Stops at the first item without wrapping. When the newly selected tile's left
                // edge falls left of scrollX, the strip scrolls back one tile; for example, with
                // 50-pixel tiles and scrollX 100, selecting index 1 gives 50 < 100, so scrollX
                // becomes 50.
                if(this.selectedIndex > 0)
                {
                    --this.selectedIndex;
                    tileX = this.selectedIndex * this.iconBackground.getWidth();
                    if(tileX < this.scrollX)
                    {
                        this.scrollX -= this.iconBackground.getWidth();
                    }
                }
            }

            this.scrollY = 0;
            this.lastInputTime = System.currentTimeMillis();
            this.updateStatus();
        }

        // Past the last item the selection wraps to the first and the scroll resets.
        if(action == Canvas.RIGHT)
        {
            if(this.scrollY == 0)
            {
                int tileX = 0;

                if(this.selectedIndex < this.itemCount - 1)
                {
                    ++this.selectedIndex;
                    tileX = this.selectedIndex * this.iconBackground.getWidth();
                    // Scrolls one tile when the tile's right edge passes the visible right edge.
                    // For example, with a 240-pixel screen, 50-pixel tiles and scrollX 0, moving
                    // to index 4 gives 250 > 240, so scrollX becomes 50.
                    if(tileX + this.iconBackground.getWidth() > AppResources.screenWidth + this.scrollX)
                    {
                        this.scrollX += this.iconBackground.getWidth();
                    }
                }
                else
                {
                    this.selectedIndex = 0;
                    this.scrollX = 0;
                }
            }

            this.scrollY = 0;
            this.lastInputTime = System.currentTimeMillis();
            this.updateStatus();
        }

        // Up backdates the idle timer, so the next update starts hiding the strip.
        if(action == Canvas.UP)
        {
            this.lastInputTime = System.currentTimeMillis() - 5000L;
        }

        // Down only shows the strip again.
        if(action == Canvas.DOWN)
        {
            this.scrollY = 0;
            this.lastInputTime = System.currentTimeMillis();
            this.updateStatus();
        }

        // With no items there is nothing to control or load.
        if(this.itemCount == 0)
        {
            return;
        }

        // Only applies while the strip is hidden, so the same fire key starts downloads when the
        // strip is shown. The return keeps this press from also restoring the strip.
        if(this.controls[this.selectedIndex] && this.scrollY != 0 && action == Canvas.FIRE)
        {
            this.stopRequested = true;
            this.continueRequested = true;
            return;
        }

        // Fire can arrive either as the game action or as the device-specific fire key code.
        if(action == Canvas.FIRE || keyCode == AppResources.fireKey)
        {
            if(this.scrollY == 0)
            {
                if(this.loadingThread == null)
                {
                    // Clearing currentFrame and setting loadProgress to 0 makes paint show the
                    // percentage instead of the old frame until the new one arrives.
                    this.stopRequested = false;
                    this.continueRequested = false;
                    this.descriptionForm = null;
                    this.currentFrame = null;
                    this.fadeOffset = 0;
                    this.loadProgress = 0;
                    // run reads selectedIndex when it starts, so a selection change during the
                    // download does not switch the source being fetched.
                    this.loadingThread = new Thread(this);
                    this.loadingThread.start();
                    this.updateStatus();
                }
            }
            else
            {
                this.scrollY = 0;
                this.lastInputTime = System.currentTimeMillis();
                this.updateStatus();
            }
        }
    }

    public final void onPointerDragged(int x, int y)
    {
        if(this.delegate != null)
        {
            this.delegate.onPointerDragged(x, y);
        }
    }

    public final void onPointerPressed(int x, int y)
    {
        if(this.delegate != null)
        {
            this.delegate.onPointerPressed(x, y);
        }
    }

    public final void onPointerReleased(int x, int y)
    {
    }

    /**
     * Shifts the origin by -scrollX and scrollY, draws the tiles, then undoes both shifts in
     * reverse order so later drawing in paint uses the caller's origin.
     */
    private void paintItems(Graphics g)
    {
        int x = 0;
        g.translate(-this.scrollX, 0);
        g.translate(0, this.scrollY);
        int y = 0;
        int i = 0;
        Image icon = null;

        while(this.icons != null && i < this.icons.length)
        {
            // Tiles sit side by side at their index times the tile width.
            g.drawImage(this.iconBackground, x, 0, Graphics.TOP | Graphics.LEFT);
            icon = this.icons[i];
            if(icon != null)
            {
                // Center the icon on its background tile. Shift binds looser than minus, so this
                // is (tile - icon) / 2; a 32-pixel icon on a 50-pixel tile gets 9.
                int offsetX = this.iconBackground.getWidth() - icon.getWidth() >> 1;
                int offsetY = this.iconBackground.getHeight() - icon.getHeight() >> 1;
                g.drawImage(icon, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            }

            if(i == this.selectedIndex)
            {
                // -1 sets every RGB bit, which is white.
                g.setColor(-1);
                // One pixel is subtracted so the outline stays inside the tile.
                g.drawRect(x, y, this.iconBackground.getWidth() - 1, this.iconBackground.getHeight() - 1);
            }

            x += this.iconBackground.getWidth();
            ++i;
        }

        g.translate(0, -this.scrollY);
        g.translate(this.scrollX, 0);
    }

    public final void paint(Graphics g)
    {
        if(this.delegate != null)
        {
            this.delegate.paint(g);
        }

        int x = AppResources.screenWidth >> 1;
        int y = AppResources.screenHeight >> 1;
        // While loading, only the percentage is drawn. It is horizontally centred one and a half
        // font heights above the bottom, e.g. 320 - 16 - 8 = 296.
        if(this.loadingThread != null && this.loadProgress >= 0)
        {
            g.setFont(AppResources.getFont(""));
            g.setColor(Palette.textColor);
            y = AppResources.screenHeight - g.getFont().getHeight();
            y -= g.getFont().getHeight() >> 1;
            g.drawString(this.loadProgress + "%", x, y, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            if(this.currentFrame != null)
            {
                // The frame is centred on the screen.
                g.drawImage(this.currentFrame, x, y, Graphics.VCENTER | Graphics.HCENTER);
                // Background bands cover the top and bottom and shrink as fadeOffset grows,
                // revealing the frame from the middle outward. For example, with a height of 320
                // and an offset of 40, each band is 120 pixels tall: one from 0, one from 200.
                if(this.fadeOffset < AppResources.screenHeight >> 1)
                {
                    g.setColor(Palette.backgroundColor);
                    g.fillRect(0, 0, AppResources.screenWidth, (AppResources.screenHeight >> 1) - this.fadeOffset);
                    g.fillRect(0, (AppResources.screenHeight >> 1) + this.fadeOffset, AppResources.screenWidth, (AppResources.screenHeight >> 1) - this.fadeOffset);
                }
            }
        }

        this.paintItems(g);
        if(this.descriptionForm != null)
        {
            // The panel sits below screenHeight + descriptionY, so a full-screen clip is set
            // before drawing it.
            g.setClip(0, 0, AppResources.screenWidth, AppResources.screenHeight);
            g.setColor(Palette.panelColor);
            g.fillRoundRect(0, AppResources.screenHeight + this.descriptionY, AppResources.screenWidth, this.descriptionHeight, 8, 8);
            g.setColor(Palette.borderColor);
            g.drawRoundRect(0, AppResources.screenHeight + this.descriptionY, AppResources.screenWidth, this.descriptionHeight, 8, 8);
            // The label was created at y = screenHeight + 1, so translating by descriptionY moves
            // it together with the rounded panel.
            g.translate(0, this.descriptionY);
            this.descriptionForm.paint(g);
            g.translate(0, -this.descriptionY);
        }
    }

    public final void setActive(boolean active)
    {
        if(this.delegate != null)
        {
            this.delegate.setActive(active);
        }
    }

    public final void update()
    {
        if(this.delegate != null)
        {
            this.delegate.update();
        }

        // After five seconds without input, the strip stays shown if there is no frame. Otherwise
        // it rises 4 pixels per tick until it is clamped fully off screen; for example, a 50-pixel
        // tile stops at -60 after 15 ticks.
        if(this.lastInputTime + 5000L < System.currentTimeMillis())
        {
            if(this.currentFrame == null)
            {
                this.scrollY = 0;
            }
            else
            {
                this.scrollY -= 4;
                if(this.scrollY <= -(this.iconBackground.getHeight() + 10))
                {
                    this.scrollY = -(this.iconBackground.getHeight() + 10);
                }
            }

            this.updateStatus();
        }

        if(this.descriptionForm != null)
        {
            this.descriptionForm.update();
            // The panel first rises 5 pixels per tick until its whole height is above the bottom
            // edge. It then waits five seconds, sinks 3 pixels per tick, and is dropped once
            // descriptionY passes screenHeight.
            if(this.descriptionSliding)
            {
                this.descriptionY -= 5;
                if(this.descriptionY < -this.descriptionHeight)
                {
                    this.descriptionSliding = false;
                    this.descriptionShownAt = System.currentTimeMillis();
                }
            }
            else
            {
                if(this.descriptionShownAt + 5000L < System.currentTimeMillis())
                {
                    this.descriptionY += 3;
                    if(this.descriptionY > AppResources.screenHeight)
                    {
                        this.descriptionForm = null;
                    }
                }
            }
        }

        if(this.currentFrame != null && this.fadeOffset < AppResources.screenHeight >> 1)
        {
            this.fadeOffset += 10;
        }

        // Step back and forth through the cached animation frames
        if(this.loadingThread == null && this.loadedFrames > 1 && this.lastSwitchTime + this.speeds[this.selectedIndex] < System.currentTimeMillis())
        {
            if(!this.stopRequested || this.continueRequested)
            {
                if(this.reversing)
                {
                    ++this.frameIndex;
                    if(this.frameIndex >= this.loadedFrames)
                    {
                        this.frameIndex = this.loadedFrames - 1;
                        this.reversing = false;
                    }
                }
                else
                {
                    --this.frameIndex;
                    if(this.frameIndex < 0)
                    {
                        this.frameIndex = 0;
                        this.continueRequested = false;
                        this.reversing = true;
                    }
                }

                byte[] frameData = AppResources.loadCache("gallery_cache", this.frameIndex + 1);
                this.currentFrame = Image.createImage(frameData, 0, frameData.length);
                this.lastSwitchTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Ignored once another session is active. percent is the percentage of the current part.
     */
    public final void onProgress(int percent)
    {
        if(this.sessionId != AppResources.currentSession())
        {
            return;
        }

        // Each part gets an equal share of 100, and the current part's percent is scaled into it.
        // For example, with 3 parts and part 2 at 50%, the result is 50/3 + 100/3 * 1 = 16 + 33 =
        // 49.
        this.loadProgress = percent / this.partCount + 100 / this.partCount * (this.partIndex - 1);
        // The last part reaching 100% ends the load. On a successful download, run leaves
        // loadingThread set, so this is where it is cleared.
        if(this.partIndex >= this.partCount && percent >= 100)
        {
            this.loadingThread = null;
            if(this.descriptions[this.selectedIndex] != null)
            {
                String description;

                this.descriptionShownAt = System.currentTimeMillis();
                this.descriptionSliding = true;
                this.descriptionY = 0;
                description = this.descriptions[this.selectedIndex];
                // An empty description arms the slide but creates no label, so nothing is drawn.
                if(description.length() > 0)
                {
                    this.descriptionHeight = AppResources.getFont("").getHeight() + 8;
                    this.descriptionForm = BaseScreen.createLabel(description, 2, AppResources.screenHeight + 1, AppResources.screenWidth - 4, this.descriptionHeight, true, false, "", Palette.labelColor, "center", "center");
                }
            }
            else
            {
                this.descriptionForm = null;
            }

            this.updateStatus();
        }
        else
        {
            // A non-final part reaching 100% advances partIndex so the next part's percentages are
            // offset by one share.
            if(percent >= 100)
            {
                ++this.partIndex;
            }
        }
    }

    public final void onError(int error)
    {
        if(this.sessionId != AppResources.currentSession())
        {
            return;
        }

        this.loadingThread = null;
        this.updateStatus();
    }

    /**
     * Runs on loadingThread. It fetches every part in order and stops at the first null result,
     * exception or session change.
     */
    public final void run()
    {
        this.loadedFrames = 0;
        this.frameIndex = 0;
        String source = this.sources[this.selectedIndex];
        byte[] data = null;

        if(source != null)
        {
            String[] parts = new String[1];
            if(source.length() <= 0)
            {
                source = null;
            }
            else
            {
                // A comma-separated source holds several frames; the first is shown, all are cached
                if(source.indexOf(",") > -1)
                {
                    parts = AppResources.split(source, ',');
                }
                else
                {
                    parts[0] = source;
                }

                this.loadProgress = 0;
                this.partIndex = 1;
                int part = 0;
                this.partCount = parts.length;

                while(part < parts.length)
                {
                    try
                    {
                        // Checked before each part so an old load stops once another session is
                        // current.
                        if(this.sessionId != AppResources.currentSession())
                        {
                            break;
                        }

                        data = FeedLoader.downloadBytes(parts[part], this);
                        if(data == null)
                        {
                            source = null;
                            break;
                        }

                        // Backdating the idle timer lets the strip start hiding as soon as a part
                        // arrives.
                        this.lastInputTime = System.currentTimeMillis() - 5000L;
                        if(part == 0)
                        {
                            this.loadedFrames = 1;
                            this.frameIndex = 0;
                            this.currentFrame = Image.createImage(data, 0, data.length);
                            // A single-part source is never cached, so loadedFrames stays 1 and
                            // update does not animate it.
                            if(parts.length > 1)
                            {
                                // The first part is stored with saveCache and each later part with
                                // appendCache; update reads them back as records 1, 2, and so on.
                                AppResources.saveCache("gallery_cache", data);
                            }
                        }
                        else
                        {
                            ++this.loadedFrames;
                            AppResources.appendCache("gallery_cache", data, true);
                        }
                    }
                    catch(Exception e)
                    {
                        source = null;
                        break;
                    }

                    ++part;
                }
            }
        }

        // Covers an empty source, a null download and an exception within the current session. The
        // broken-image resource becomes the frame, and the busy flag is cleared here because no
        // completion callback arrives.
        if(source == null && this.sessionId == AppResources.currentSession())
        {
            this.loadedFrames = 0;
            this.frameIndex = 0;
            this.lastInputTime = System.currentTimeMillis();
            this.currentFrame = AppResources.loadImage("/gallery_broken.png", false);
            this.loadingThread = null;
            this.updateStatus();
        }
    }
}
