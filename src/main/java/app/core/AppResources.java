/*
 * Runs the MIDlet: start-up reads /app.prop into the settings, lays any saved settings over them
 * and starts an update thread that applies view requests. showView only records a request under
 * the class monitor; the update loop takes it and calls onViewChange while holding lock, so view
 * changes, updates, painting and input never run together. onViewChange resets the softkey-bar
 * state, keeps the back history and builds the next view from /views.xml. Settings are one string
 * table, read through getString, in which "dat:" keys reach into the active data document instead.
 * Fonts are cached by name, and the RMS helpers keep byte records in named stores.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.feed.BaseScreen;
import app.feed.DataSource;
import app.feed.FeedLoader;
import app.feed.FeedSource;
import app.feed.Palette;
import app.xml.XmlDocument;

/**
 * The MIDlet base: settings, views and their history, the softkey bar, fonts, images and the RMS
 * caches. A full-screen canvas shows the current view above the bar; an update thread applies
 * view changes, updates the view and repaints about every 100 ms.
 */
public abstract class AppResources extends MIDlet implements Runnable
{
    /**
     * Marks "no view" in requestedView, currentView, backView, selectAction and BaseScreen's menu
     * view.
     */
    public static final int NO_VIEW = -1;
    /**
     * Key code handed to the view as a FIRE press when key -7 arrives and no select action is set;
     * BaseScreen treats it like FIRE.
     */
    public static final int fireKey = -5;
    /**
     * Store whose first record start-up reads back as saved settings.
     */
    public static String settingsStore = "app_settings";

    /**
     * Set in startApp; createView, getFont, sendMessage and resumeScreen dereference it, so they
     * need startApp to have run first.
     */
    public static AppResources midlet;
    public static int screenWidth;
    /**
     * The view area's height: the canvas height less the softkey bar, which drawBar paints from
     * this y down.
     */
    public static int screenHeight;

    /**
     * String keys to string values, filled from /app.prop, then the saved store, then setString.
     */
    private static Hashtable settings = new Hashtable();
    private static Hashtable fonts = new Hashtable();
    /**
     * Loaded on the first findView call and kept.
     */
    private static XmlDocument views;
    /**
     * Held by the update loop, paint, the key and pointer handlers and resumeScreen, so current is
     * never swapped while it paints or takes input.
     */
    private static final Object lock = new Object();

    private static ViewCanvas canvas;
    private static Screen current;
    private static int currentView = NO_VIEW;
    /**
     * True when the view configured last requested another view from inside configure; moving
     * forward from such a view does not record it in the history.
     */
    private static boolean currentPassing;
    /**
     * Integer view ids; the last entry is the view that back returns to.
     */
    private static Vector history = new Vector();

    /**
     * A pending request; a second showView before the loop runs replaces the first.
     */
    private static int requestedView = NO_VIEW;
    private static boolean requestedBack;
    /**
     * Grows on each showView, so onViewChange can tell whether configure requested a view.
     */
    private static int requestCount;
    /**
     * Time in ms at which the done view is shown; 0 means nothing is scheduled.
     */
    private static long doneAt;
    private static int doneDelay;

    private static String softKey;
    private static int backView = NO_VIEW;
    private static Hashtable flags = new Hashtable();
    private static String actionLabel;
    private static boolean actionHighlight;
    private static int actionMode;
    private static int selectAction = NO_VIEW;
    private static String status = "";
    private static boolean statusHighlight;
    private static int overlay;
    private static boolean inputVisible;

    protected void startApp()
    {
        // The canvas exists only after a first start, so a restart after a pause just makes it
        // current again.
        if (canvas != null)
        {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        midlet = this;
        // The props load first so saved values overwrite them: app.prop a=1 with saved a=2 leaves
        // a=2.
        loadProps("/app.prop");
        byte[] saved = loadCache(settingsStore, 1);
        if (saved != null)
        {
            try
            {
                // The record holds a count, then that many UTF key and value pairs, as
                // flushSettings writes them; a read failure keeps the pairs read so far.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
                for (int n = in.readInt(); n > 0; n--)
                    settings.put(in.readUTF(), in.readUTF());
            }
            catch (Exception e)
            {
            }
        }
        canvas = new ViewCanvas();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        screenWidth = canvas.getWidth();
        // barHeight goes through getFont, which needs midlet, set above.
        screenHeight = canvas.getHeight() - barHeight();
        // The thread calls canvas.repaint, so it may only start once the canvas exists.
        new Thread(this).start();
        onInit();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Loads the system feed, then refreshes every feed and shows the main view when done.
     */
    public void onInit()
    {
        FeedLoader.startFeeds();
        FeedLoader.refreshAll(new Palette()
        {
            public void onProgress(int percent)
            {
                // A negative percent clears the status; 40 shows "40%". Reaching 100 shows the
                // main view.
                setStatus(percent < 0 ? "" : percent + "%", false);
                if (percent == 100)
                    showView(getInt("view.action.main", 0), false);
            }

            public void onError(int error)
            {
                // A failed refresh still goes on to the main view, with the status cleared.
                setStatus("", false);
                showView(getInt("view.action.main", 0), false);
            }
        });
    }

    public void run()
    {
        while (true)
        {
            synchronized (lock)
            {
                int view = NO_VIEW;
                boolean back = false;
                // The class monitor is the one showView locks, so reading the request and clearing
                // it happen together; a request that comes in later waits for the next pass.
                synchronized (AppResources.class)
                {
                    if (requestedView != NO_VIEW)
                    {
                        view = requestedView;
                        back = requestedBack;
                        requestedView = NO_VIEW;
                    }
                }
                if (view != NO_VIEW)
                    onViewChange(view, back ? 1 : 0);
                // The deadline fires once: it is cleared before the done view is requested.
                if (doneAt != 0 && System.currentTimeMillis() >= doneAt)
                {
                    doneAt = 0;
                    showView(getInt("view.action.done", 0), false);
                }
                if (current != null)
                    current.update();
            }
            // Repaint and sleep run outside lock so that paint can take it.
            canvas.repaint();
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Shows a view: option 1 goes back (the history drops its last view), 0 goes forward (the
     * view shown now is recorded, unless it handed on to another view while it was configured).
     */
    protected void onViewChange(int view, int option)
    {
        // The bar state is cleared so that each view sets its own while it is configured.
        softKey = null;
        flags.clear();
        actionLabel = null;
        actionMode = 0;
        selectAction = NO_VIEW;
        status = "";
        overlay = 0;
        // Example: history [3] with view 5 shown; going forward to 7 gives [3,5] and back view 5,
        // and going back from there pops to [3] with back view 3.
        if (option == 0 && currentView != NO_VIEW && !currentPassing)
            history.addElement(new Integer(currentView));
        else if (option != 0 && history.size() > 0)
            history.removeElementAt(history.size() - 1);
        backView = history.size() > 0 ? ((Integer) history.lastElement()).intValue() : NO_VIEW;
        if (backView != NO_VIEW)
            setFlag("$back", true);

        // A missing view gives a null element, hence no class attribute and the default class;
        // configure then gets a null layout.
        XmlDocument element = findView(view);
        String name = getAttribute(element, "class");
        Screen next = createExtension(name != null ? name : getDefaultViewClass());
        next.setBounds(0, 0, screenWidth, screenHeight);
        // Set before configure so that currentSession already returns the new view during it.
        currentView = view;
        // If configure calls showView the count changes and this view is marked as passing; its
        // request is applied on the next pass of the loop.
        int requests = requestCount;
        next.configure(view, option, element, true);
        currentPassing = requests != requestCount;
        Screen old = current;
        current = next;
        // The old view is deactivated only after current points to the next one.
        if (old != null)
            old.setActive(false);
        next.setActive(true);
    }

    private static XmlDocument findView(int view)
    {
        // A missing /views.xml leaves views null, and every lookup then returns null.
        if (views == null)
            views = loadXml("/views.xml");
        XmlDocument element;
        // Looks up "views/view" at positions 1 and n for n = 1, 2, … until find returns null,
        // comparing each id attribute, after @@ substitution, with the number as text.
        for (int n = 1; views != null && (element = views.find("views/view", new int[]{1, n})) != null; n++)
        {
            if (getAttribute(element, "id").equals("" + view))
                return element;
        }
        return null;
    }

    /**
     * The base extension is a plain BaseScreen.
     */
    public Screen createExtension(String name)
    {
        // The name is not used; subclasses override this to choose a class by name.
        return new BaseScreen();
    }

    public static String getDefaultViewClass()
    {
        return "pharo.design";
    }

    public static Screen createView(String name)
    {
        // Goes through the running MIDlet so that a subclass's createExtension is used.
        return midlet.createExtension(name);
    }

    /**
     * The data source for a data-handler name; only the default name has one.
     */
    public static DataSource createDataSource(String name)
    {
        return "pharo.data".equals(name) ? new FeedSource() : null;
    }

    public static int currentSession()
    {
        return currentView;
    }

    /**
     * Only records the request, so any thread may call it, configure included; the update loop
     * applies it within about 100 ms.
     */
    public static synchronized void showView(int view, boolean back)
    {
        requestedView = view;
        requestedBack = back;
        requestCount++;
    }

    public static void scheduleView(int ms)
    {
        // 0 uses the delay from setDoneDelay: after setDoneDelay(3000), scheduleView(0) shows the
        // done view about 3 s later. A new call replaces the deadline.
        doneAt = System.currentTimeMillis() + (ms != 0 ? ms : doneDelay);
    }

    public static void setDoneDelay(int ms)
    {
        doneDelay = ms;
    }

    /**
     * Makes the canvas current again and goes back n views.
     */
    public static void resumeScreen(int n)
    {
        Display.getDisplay(midlet).setCurrent(canvas);
        synchronized (lock)
        {
            // Drops n−1 entries, then goes back to the last one left. History [2,4,6] with n=2
            // drops 6 and shows 4, and the back step in onViewChange then pops 4, so back leads to
            // 2. An empty history falls back to the main view.
            for (int i = 1; i < n && history.size() > 0; i++)
                history.removeElementAt(history.size() - 1);
            showView(history.size() > 0 ? ((Integer) history.lastElement()).intValue()
                    : getInt("view.action.main", 0), true);
        }
    }

    // ---- settings

    /**
     * A "dat:PATH.ATTR#i,j" key reads attribute ATTR of the node at PATH, with those positions, in
     * the active data document; any other key reads the settings.
     */
    public static String getString(String key)
    {
        if (!key.startsWith("dat:"))
            return (String) settings.get(key);
        int hash = key.indexOf('#');
        // Example: "dat:feed/item.title#2,3" gives path "feed/item", attribute "title" and
        // positions {2,3}; without '#' no positions are passed.
        String pathAttr = hash == -1 ? key.substring(4) : key.substring(4, hash);
        int dot = pathAttr.lastIndexOf('.');
        XmlDocument document = BaseScreen.getDocument();
        if (dot == -1 || document == null)
            return null;
        String[] numbers = hash == -1 ? new String[0] : split(key.substring(hash + 1), ',');
        int[] idx = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++)
        {
            try
            {
                idx[i] = Integer.parseInt(numbers[i].trim());
            }
            catch (NumberFormatException e)
            {
                // Any position that is not a number makes the whole lookup null.
                return null;
            }
        }
        return getAttribute(document.find(pathAttr.substring(0, dot), idx), pathAttr.substring(dot + 1));
    }

    public static int getInt(String key, int def)
    {
        try
        {
            // An unset key or text that isn't a number returns def; surrounding blanks are
            // allowed.
            return Integer.parseInt(getString(key).trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }

    /**
     * Stores a setting; with notify, the widgets bound to the key reload.
     */
    public static void setString(String key, String value, boolean notify)
    {
        settings.put(key, value);
        if (notify)
            BaseScreen.notifyData(key);
    }

    /**
     * Replaces each "@@key@@" by that setting ("" when unset).
     */
    public static String encodeKey(String key)
    {
        if (key == null)
            return null;
        StringBuffer out = new StringBuffer();
        int start = 0;
        int open;
        while ((open = key.indexOf("@@", start)) != -1)
        {
            // Example: "a@@x@@b" with x set to 1 gives "a1b". An "@@" with no closing pair is kept
            // as literal text from there on, and a "dat:" key between the pairs works too.
            int close = key.indexOf("@@", open + 2);
            if (close == -1)
                break;
            out.append(key.substring(start, open));
            String value = getString(key.substring(open + 2, close));
            out.append(value == null ? "" : value);
            start = close + 2;
        }
        out.append(key.substring(start));
        return out.toString();
    }

    /**
     * Reads "key=value" lines of a resource into the settings.
     */
    public static void loadProps(String path)
    {
        byte[] bytes = readBytes(path);
        if (bytes == null)
            return;
        String text;
        try
        {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            text = new String(bytes, "UTF-8");
        }
        catch (Exception e)
        {
            text = new String(bytes);
        }
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++)
        {
            // trim also removes a '\r' left by CRLF endings.
            String line = lines[i].trim();
            int equals = line.indexOf('=');
            // Lines with no '=' or starting with it are skipped; a later line with the same key
            // wins.
            if (equals > 0)
                settings.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
    }

    /**
     * Writes every setting to the RMS store; start-up reads them back after /app.prop.
     */
    public static void flushSettings(String store)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same layout that startApp reads; saveCache leaves it as the store's only record, and
            // any failure keeps the old store or none.
            out.writeInt(settings.size());
            for (Enumeration keys = settings.keys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) settings.get(key));
            }
            saveCache(store, bytes.toByteArray());
        }
        catch (Exception e)
        {
        }
    }

    public static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty pieces are kept: "a,,b" gives ["a","","b"], "" gives [""] and a trailing separator
        // adds a trailing "".
        while ((end = text.indexOf(separator, start)) != -1)
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // ---- XML

    public static XmlDocument loadXml(String path)
    {
        byte[] bytes = readBytes(path);
        // null when the resource is missing.
        return bytes == null ? null : XmlDocument.parse(new ByteArrayInputStream(bytes));
    }

    /**
     * The attribute with "@@key@@" replaced by settings; null for a null node or a missing one.
     */
    public static String getAttribute(XmlDocument node, String name)
    {
        return node == null ? null : encodeKey(node.attribute(name));
    }

    public static String getText(XmlDocument node)
    {
        return node == null ? null : node.text();
    }

    // ---- softkey bar and input

    public static void setSoftKey(String label)
    {
        softKey = label;
    }

    public static void setBackView(int view)
    {
        // Also sets the $back flag, which drawBar and the left key both require.
        backView = view;
        setFlag("$back", true);
    }

    public static void setFlag(String name, boolean on)
    {
        // Only the presence of the name counts.
        if (on)
            flags.put(name, name);
        else
            flags.remove(name);
    }

    public static void resetFlag(String name)
    {
        flags.remove(name);
    }

    /**
     * Shown on the right of the bar only while the action mode is 1.
     */
    public static void setActionLabel(String label, boolean highlight)
    {
        actionLabel = label;
        actionHighlight = highlight;
    }

    public static void setActionMode(int mode)
    {
        actionMode = mode;
    }

    public static void setSelectAction(int view)
    {
        selectAction = view;
    }

    public static void setStatus(String text, boolean highlight)
    {
        status = text;
        statusHighlight = highlight;
    }

    public static void setOverlay(int mode)
    {
        overlay = mode;
    }

    public static void setSelection(int n)
    {
        BaseScreen.setSelection(n);
    }

    public static String getSelectedKey()
    {
        return BaseScreen.selectedKey;
    }

    public static void setInputVisible(boolean visible)
    {
        inputVisible = visible;
    }

    public static boolean canInput()
    {
        return inputVisible;
    }

    /**
     * Hands an "sms:" request to the device; false when the device refuses it.
     */
    public static boolean sendMessage(String number, String text)
    {
        try
        {
            midlet.platformRequest("sms:" + number + "?body=" + text);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static String label(String text)
    {
        // Text starting with "$" is a settings key, so "$back" shows the setting "$back", or
        // nothing when unset.
        if (text != null && text.startsWith("$"))
        {
            String value = getString(text);
            return value == null ? "" : value;
        }
        return text == null ? "" : text;
    }

    private static int barHeight()
    {
        // The default font's height plus 2 px above and below, matching the text drawn at top+2.
        return getFont("").getHeight() + 4;
    }

    private static void drawBar(Graphics g)
    {
        int top = screenHeight;
        int h = barHeight();
        g.setColor(getInt("color.bg", 0));
        g.fillRect(0, top, screenWidth, h);
        g.setFont(getFont(""));
        int textY = top + 2;
        g.setColor(getInt("color.font", 0xFFFFFF));
        // The back label shows only when there is a back view and the $back flag is set, the same
        // test the left key uses.
        if (backView != NO_VIEW && flags.get("$back") != null)
            g.drawString(label(softKey != null ? softKey : "$back"), 2, textY, Graphics.TOP | Graphics.LEFT);
        String right = null;
        // The action label takes the right side in mode 1 when not empty; otherwise "$select"
        // shows when flagged.
        if (actionMode == 1 && actionLabel != null && actionLabel.length() > 0)
            right = actionLabel;
        else if (flags.get("$select") != null)
            right = "$select";
        if (right != null)
        {
            g.setColor(actionHighlight ? getInt("color.progress", 0xEAB90D) : getInt("color.font", 0xFFFFFF));
            g.drawString(label(right), screenWidth - 2, textY, Graphics.TOP | Graphics.RIGHT);
        }
        // The status is centred; highlighted text uses the progress colour.
        g.setColor(statusHighlight ? getInt("color.progress", 0xEAB90D) : getInt("color.font", 0xFFFFFF));
        g.drawString(label(status), screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
    }

    // ---- drawing

    public static void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        // Only narrows the clip; callers restore it with resetClip.
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g)
    {
        // The view area only, so views cannot paint over the bar.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static int arrowHeight()
    {
        return 6;
    }

    public static boolean blinkOn()
    {
        // True in the first half of each second.
        return System.currentTimeMillis() % 1000 < 500;
    }

    public static int getMargin()
    {
        return getInt("margin", 0);
    }

    public static int getSpacing()
    {
        return getInt("spacing", 0);
    }

    /**
     * The left and top of a size-by-size box placed at x, y by a Graphics anchor.
     */
    private static int[] place(int x, int y, int anchor)
    {
        // The box side is twice the arrow height, 12 px. With HCENTER|VCENTER at (50,20) the box
        // starts at (44,14); LEFT and TOP leave x and y as they are.
        int size = arrowHeight() * 2;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= size / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= size;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= size / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= size;
        return new int[]{x, y, size};
    }

    public static void drawArrowUp(Graphics g, int x, int y, int anchor)
    {
        int[] b = place(x, y, anchor);
        int h = arrowHeight();
        // Fills the top half of the box, apex at the top edge.
        g.fillTriangle(b[0], b[1] + h, b[0] + b[2], b[1] + h, b[0] + b[2] / 2, b[1]);
    }

    public static void drawArrowDown(Graphics g, int x, int y, int anchor)
    {
        int[] b = place(x, y, anchor);
        int h = arrowHeight();
        // Fills the bottom half of the box, apex at the bottom edge.
        g.fillTriangle(b[0], b[1] + b[2] - h, b[0] + b[2], b[1] + b[2] - h, b[0] + b[2] / 2, b[1] + b[2]);
    }

    public static void drawArrow(Graphics g, int x, int y, int anchor)
    {
        int[] b = place(x, y, anchor);
        // Points left: the base runs down the box's middle and the apex sits at its left edge.
        g.fillTriangle(b[0] + b[2] / 2, b[1], b[0] + b[2] / 2, b[1] + b[2], b[0], b[1] + b[2] / 2);
    }

    public static void drawIcon(Graphics g, int x, int y, int anchor)
    {
        int[] b = place(x, y, anchor);
        // Points right: the same base, with the apex at the right edge.
        g.fillTriangle(b[0] + b[2] / 2, b[1], b[0] + b[2] / 2, b[1] + b[2], b[0] + b[2], b[1] + b[2] / 2);
    }

    public static void drawMarker(Graphics g, int x, int y, int anchor)
    {
        int[] b = place(x, y, anchor);
        g.fillArc(b[0], b[1], b[2], b[2], 0, 360);
    }

    // ---- fonts

    /**
     * The words bold, italic, underline, small and large choose a system font.
     */
    protected Font createFont(String name)
    {
        int style = Font.STYLE_PLAIN;
        // Substring tests, so "boldsmall" is bold and small and "" is plain medium; small wins
        // when both sizes are named.
        if (name.indexOf("bold") > -1)
            style |= Font.STYLE_BOLD;
        if (name.indexOf("italic") > -1)
            style |= Font.STYLE_ITALIC;
        if (name.indexOf("underline") > -1)
            style |= Font.STYLE_UNDERLINED;
        int size = Font.SIZE_MEDIUM;
        if (name.indexOf("small") > -1)
            size = Font.SIZE_SMALL;
        else if (name.indexOf("large") > -1)
            size = Font.SIZE_LARGE;
        return Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    public static Font getFont(String name)
    {
        Font font = (Font) fonts.get(name);
        if (font == null)
        {
            // The first request for each name builds the font through the overridable createFont.
            font = midlet.createFont(name);
            fonts.put(name, font);
        }
        return font;
    }

    // ---- images and caches

    public static Image loadImage(String path, boolean flag)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static byte[] readBytes(String path)
    {
        InputStream in = AppResources.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time to the end; a missing resource or a read error gives null.
            for (int b; (b = in.read()) != -1;)
                out.write(b);
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static Image readCachedImage(String name)
    {
        // Reads record 1, the one that saveCache writes.
        byte[] bytes = loadCache(name, 1);
        try
        {
            return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Replaces the store with one record.
     */
    public static void saveCache(String name, byte[] bytes)
    {
        // Deleting first means the new record is the only one, with id 1 in the fresh store.
        deleteCache(name);
        appendCache(name, bytes, true);
    }

    public static void appendCache(String name, byte[] bytes, boolean create)
    {
        try
        {
            // With create false a missing store makes this a silent no-op.
            RecordStore store = RecordStore.openRecordStore(name, create);
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Record n of the store, counted from 1, or null.
     */
    public static byte[] loadCache(String name, int n)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(n);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                // If opening failed, store is still null and this throws, which the empty catch
                // absorbs.
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    public static void deleteCache(String name)
    {
        try
        {
            // A missing store is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The full-screen canvas: the current view above the softkey bar, and the keys.
     */
    private final class ViewCanvas extends Canvas
    {
        protected void paint(Graphics g)
        {
            synchronized (lock)
            {
                // The whole canvas is filled with the background, then clipped to the view area
                // for the view and widened again for the bar.
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(getInt("color.bg", 0));
                g.fillRect(0, 0, getWidth(), getHeight());
                if (current != null)
                {
                    resetClip(g);
                    current.paint(g);
                }
                g.setClip(0, 0, getWidth(), getHeight());
                // Overlay mode 1 hides the bar.
                if (overlay != 1)
                    drawBar(g);
            }
        }

        private int action(int keyCode)
        {
            try
            {
                // Keys with no game action may throw here; they then report 0.
                return getGameAction(keyCode);
            }
            catch (Exception e)
            {
                return 0;
            }
        }

        protected void keyPressed(int keyCode)
        {
            synchronized (lock)
            {
                if (keyCode == -6)
                {
                    // Key -6 goes back only when the bar shows a back label.
                    if (backView != NO_VIEW && flags.get("$back") != null)
                        showView(backView, true);
                }
                else if (keyCode == -7 && selectAction != NO_VIEW)
                    showView(selectAction, false);
                else if (current != null)
                {
                    // With no select action, key -7 goes to the view as a FIRE press.
                    if (keyCode == -7)
                        current.handleKey(fireKey, Canvas.FIRE);
                    else
                        current.handleKey(keyCode, action(keyCode));
                }
            }
        }

        protected void keyReleased(int keyCode)
        {
            synchronized (lock)
            {
                // Only BaseScreen views get key releases.
                if (current instanceof BaseScreen)
                    ((BaseScreen) current).keyReleased(keyCode, action(keyCode));
            }
        }

        protected void pointerPressed(int px, int py)
        {
            synchronized (lock)
            {
                if (current != null)
                    current.onPointerPressed(px, py);
            }
        }

        protected void pointerDragged(int px, int py)
        {
            synchronized (lock)
            {
                if (current != null)
                    current.onPointerDragged(px, py);
            }
        }

        protected void pointerReleased(int px, int py)
        {
            synchronized (lock)
            {
                if (current != null)
                    current.onPointerReleased(px, py);
            }
        }
    }
}
