/*
 * Builds a view from a layout node and draws it: a "data" attribute chooses the feed whose
 * document becomes the active data, and "image", "text" and "menu" children become widgets or the
 * view's one menu. Menu titles are read through AppResources.getString with "dat:" keys, so they
 * come from the active document. Each move of the hover writes "sys.menu.hover" and "bm:<id>" with
 * notify, so widgets bound to those keys reload. The active data, the selected title, the widget
 * listeners and the pending selection are static, shared by whichever view is current. update
 * advances the step and frame counters and each widget.
 */
package app.feed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.core.AppResources;
import app.core.Screen;
import app.xml.XmlDocument;

/**
 * A view built from its layout: the feed named by its "data" attribute becomes the active data,
 * "image" and "text" children become widgets and a "menu" child lists the titles of a data path.
 * Steps count up on each update until the "steps" attribute (10 by default).
 */
public class BaseScreen implements Screen
{
    /**
     * Set by applyLayout when the layout names data; a layout without "data" keeps the previous
     * view's.
     */
    public static ImageCache activeData;
    /**
     * Title of the hovered menu entry, "" when there is no menu or it is empty.
     */
    public static String selectedKey = "";
    /**
     * Widgets to notify of changed settings; every applyLayout clears it.
     */
    private static Vector listeners = new Vector();
    /**
     * Used once: createMenu reads it and sets it back to 0.
     */
    private static int selection = 0;

    protected int x, y, width, height;
    protected int viewId, viewParam;
    protected int step, stepCount, frame;

    /**
     * Keeps one configure call from building the same layout twice; configure resets it to null.
     */
    private XmlDocument applied;
    private boolean active;
    private Vector widgets = new Vector();
    /**
     * Receives "sys.menu.hover" each time the hover moves.
     */
    private MessageListener listener;

    /**
     * null when the view has no menu; the key, pointer and paint handlers test this first.
     */
    private Vector entries;
    private String menuId;
    private int menuView, menuX, menuY, menuWidth, menuHeight;
    private int hover;

    public static XmlDocument getDocument()
    {
        return activeData == null ? null : activeData.document();
    }

    /**
     * The setting that the encoded binding names, else a text value of the feeds, else "".
     */
    public static String resolve(String binding)
    {
        // Example: binding "@@lang@@.name" with lang set to en looks up "en.name" in the settings,
        // then in the feeds if that is unset or empty.
        String key = AppResources.encodeKey(binding);
        String value = AppResources.getString(key);
        if (value == null || value.length() == 0)
            value = (String) FeedLoader.getValue(key, 1);
        return value == null ? "" : value;
    }

    public static boolean matchesBinding(String binding, String key)
    {
        // "@@city@@, @@zip@@" matches the key "city"; a plain binding must equal the key.
        return binding.equals(key) || binding.indexOf("@@" + key + "@@") > -1;
    }

    public static void addListener(Widget widget)
    {
        listeners.addElement(widget);
    }

    /**
     * Tells every registered widget that a setting changed.
     */
    public static void notifyData(String key)
    {
        for (int i = 0; i < listeners.size(); i++)
            ((Widget) listeners.elementAt(i)).donData(key);
    }

    /**
     * The next menu opens on entry n, counted from 1.
     */
    public static void setSelection(int n)
    {
        selection = n;
    }

    /**
     * A text widget outside any layout: horizontal makes it one line, scroll makes it scroll.
     */
    public static Screen createLabel(String text, int x, int y, int w, int h, boolean horizontal,
            boolean scroll, String font, int color, String halign, String valign)
    {
        XmlDocument node = new XmlDocument("text");
        // A detached "text" node carries the options as attributes; the colour is stored as
        // decimal text.
        node.setText(text == null ? "" : text);
        node.setAttribute("scroll-direction", horizontal ? "horizontal" : "vertical");
        if (scroll)
            node.setAttribute("scroll-mode", "auto");
        node.setAttribute("font", font);
        node.setAttribute("color", "" + color);
        node.setAttribute("halign", halign);
        node.setAttribute("valign", valign);
        // The label has no owning view.
        TextWidget label = new TextWidget(null);
        label.setBounds(x, y, w, h);
        label.configure(0, 0, node, true);
        return label;
    }

    private static int number(XmlDocument node, String name, int def)
    {
        try
        {
            // Missing attributes and text that isn't a number both give def.
            return Integer.parseInt(AppResources.getAttribute(node, name).trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }

    public void setListener(MessageListener listener)
    {
        this.listener = listener;
    }

    /**
     * Builds the view from its layout; a layout already applied in this configure call is left as
     * it is.
     */
    public void applyLayout(XmlDocument layout)
    {
        if (layout == applied)
            return;
        applied = layout;
        // Widgets built next register again, so listeners of the old view are dropped.
        listeners.removeAllElements();
        widgets.removeAllElements();
        entries = null;
        selectedKey = "";
        String data = AppResources.getAttribute(layout, "data");
        if (data != null)
        {
            ImageCache cache = FeedLoader.cacheFor(data);
            if (cache == null)
            {
                // With no cache yet the feed is opened and FeedLoader.waitForLoad is called before
                // the lookup is tried again; the cache can still be null.
                FeedLoader.openFeed(data, null);
                FeedLoader.waitForLoad();
                cache = FeedLoader.cacheFor(data);
            }
            activeData = cache;
        }
        XmlDocument child;
        // Children are read in order until child(i) returns null; unknown names are skipped. They
        // are built after activeData is set, so their bindings can read "dat:" keys.
        for (int i = 0; layout != null && (child = layout.child(i)) != null; i++)
        {
            Screen widget = null;
            if ("image".equals(child.getName()))
                widget = new ImageWidget(this);
            else if ("text".equals(child.getName()))
                widget = new TextWidget(this);
            else if ("menu".equals(child.getName()))
                createMenu(child);
            if (widget != null)
            {
                // Positions are offset by the view's current corner, and width and height default
                // to the view's size; a later setBounds moves widgets by the change.
                widget.setBounds(x + number(child, "x", 0), y + number(child, "y", 0),
                        number(child, "w", width), number(child, "h", height));
                widget.configure(viewId, viewParam, child, true);
                widgets.addElement(widget);
            }
        }
    }

    private void createMenu(XmlDocument node)
    {
        menuId = AppResources.getAttribute(node, "id");
        menuView = number(node, "view", AppResources.NO_VIEW);
        menuX = x + number(node, "x", 0);
        menuY = y + number(node, "y", 0);
        menuWidth = number(node, "w", width);
        menuHeight = number(node, "h", height);
        // Example: path "feed/item" and key "@@cat@@" with cat set to 2 gives
        // "dat:feed/item.title#2,", then titles 1, 2, … are read until one is null or empty.
        String prefix = "dat:" + AppResources.getAttribute(node, "path") + ".title#"
                + AppResources.encodeKey(AppResources.getAttribute(node, "key")) + ",";
        entries = new Vector();
        String title;
        while ((title = AppResources.getString(prefix + (entries.size() + 1))) != null && title.length() > 0)
            entries.addElement(title);
        hover = 0;
        // The pending selection is used only when it is in range; otherwise the hover starts at
        // the first entry.
        if (selection > 0 && selection <= entries.size())
            hover = selection - 1;
        selection = 0;
        publishHover();
    }

    private void publishHover()
    {
        selectedKey = entries.size() > 0 ? (String) entries.elementAt(hover) : "";
        // Both writes notify, so bound widgets reload; hover 0 writes "0" here and "1" under "bm:"
        // plus the menu id.
        AppResources.setString("sys.menu.hover", "" + hover, true);
        if (menuId != null)
            AppResources.setString("bm:" + menuId, "" + (hover + 1), true);
    }

    private void moveHover(int entry)
    {
        // Out-of-range moves are ignored, so the hover stops at either end.
        if (entry < 0 || entry >= entries.size() || entry == hover)
            return;
        hover = entry;
        publishHover();
        if (listener != null)
            listener.onMessage("sys.menu.hover");
    }

    private int rowHeight()
    {
        // Font height plus 2 px, the row height paint uses.
        return AppResources.getFont("").getHeight() + 2;
    }

    public void configure(int viewId, int option, XmlDocument layout, boolean shown)
    {
        this.viewId = viewId;
        this.viewParam = option;
        applyLayout(layout);
        // Cleared so that the next configure builds the layout again, even if it is the same one.
        applied = null;
        step = 0;
        frame = 0;
        // A missing or non-numeric "steps" gives 10.
        stepCount = number(layout, "steps", 10);
    }

    public void setBounds(int left, int top, int w, int h)
    {
        // Widgets and the menu move by the change of corner: moving x from 0 to 10 shifts each by
        // +10. Their sizes stay as they are.
        for (int i = 0; i < widgets.size(); i++)
            ((Widget) widgets.elementAt(i)).move(left - x, top - y);
        menuX += left - x;
        menuY += top - y;
        x = left;
        y = top;
        width = w;
        height = h;
    }

    public void handleKey(int keyCode, int gameAction)
    {
        for (int i = 0; i < widgets.size(); i++)
            ((Screen) widgets.elementAt(i)).handleKey(keyCode, gameAction);
        if (entries == null)
            return;
        // Widgets get the key first, then the menu: UP and DOWN move the hover, and FIRE goes
        // forward to the menu's view when it has one and at least one entry.
        if (gameAction == Canvas.UP)
            moveHover(hover - 1);
        else if (gameAction == Canvas.DOWN)
            moveHover(hover + 1);
        else if ((gameAction == Canvas.FIRE || keyCode == AppResources.fireKey) && menuView != AppResources.NO_VIEW && entries.size() > 0)
            AppResources.showView(menuView, false);
    }

    public void keyReleased(int keyCode, int gameAction)
    {
        for (int i = 0; i < widgets.size(); i++)
            ((Widget) widgets.elementAt(i)).keyReleased(keyCode, gameAction);
    }

    public void onPointerPressed(int px, int py)
    {
        // Example: menuY 20, row height 14, py 50 gives row 2 plus the first visible row; rows
        // past the end are dropped by moveHover.
        if (entries != null && px >= menuX && px < menuX + menuWidth && py >= menuY)
            moveHover((py - menuY) / rowHeight() + firstRow());
    }

    public void onPointerDragged(int px, int py)
    {
    }

    public void onPointerReleased(int px, int py)
    {
    }

    private int firstRow()
    {
        // Scrolls so the hover is the last visible row: 56 px with 14 px rows shows 4 rows, and
        // hover 5 starts at row 2.
        int rows = Math.max(1, menuHeight / rowHeight());
        return hover >= rows ? hover - rows + 1 : 0;
    }

    public void paint(Graphics g)
    {
        for (int i = 0; i < widgets.size(); i++)
            ((Screen) widgets.elementAt(i)).paint(g);
        if (entries == null)
            return;
        Font font = AppResources.getFont("");
        g.setFont(font);
        // The menu draws clipped to its own box; resetClip restores the view area.
        AppResources.drawFrame(g, menuX, menuY, menuWidth, menuHeight);
        int rowY = menuY;
        for (int i = firstRow(); i < entries.size() && rowY < menuY + menuHeight; i++)
        {
            if (i == hover)
            {
                g.setColor(AppResources.getInt("color.progress", 0xEAB90D));
                g.fillRect(menuX, rowY, menuWidth, rowHeight());
            }
            g.setColor(AppResources.getInt("color.menu-font", 0xFFFFFF));
            g.drawString((String) entries.elementAt(i), menuX + 2, rowY + 1, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight();
        }
        AppResources.resetClip(g);
    }

    public void setActive(boolean active)
    {
        // Widgets are released only when the view goes from active to inactive.
        if (!active && this.active)
            for (int i = 0; i < widgets.size(); i++)
                ((Widget) widgets.elementAt(i)).release(true);
        this.active = active;
    }

    public void update()
    {
        frame++;
        // frame counts every update; step stops at stepCount.
        if (step < stepCount)
            step++;
        for (int i = 0; i < widgets.size(); i++)
            ((Screen) widgets.elementAt(i)).update();
        scrollTiles();
    }

    /**
     * Called after each update; does nothing here, and subclasses override it.
     */
    public void scrollTiles()
    {
    }
}
