/*
 * A screen base that applies a layout's style and colour settings and publishes screen-derived
 * sizes as sz-*, szw-* and szh-* string settings. It paints an optional tiled background and a
 * centred header before the base screen draws. configure must run before paint, because it loads
 * the images and reads the style. scrollTiles moves the tile offset one pixel per call when the
 * style includes "scroll".
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.feed.BaseScreen;
import app.core.AppResources;
import app.xml.XmlDocument;

public class StyledScreen extends BaseScreen {

    private Image tileImage;
    Image headerImage;
    private boolean scrolling;
    private int scrollOffset;
    /**
     * Colours read in configure. They are static, so every styled screen sees the latest values.
     */
    public static int backgroundColor;
    public static int fontColor;
    public static int textboxBackground;
    public static int textboxBorder;
    public static int textboxFontColor;

    /**
     * Is 0 without a header, so menu and text positions then start at the top.
     */
    protected final int headerHeight() {
        return (headerImage != null ? headerImage.getHeight() : 0);
    }

    public void configure(int viewId, int option, XmlDocument layout, boolean shown) {
        Image background;
        int menuTop;

        applyLayout(layout);
        AppResources.getInt("color.progress", 0xEAB90D);
        AppResources.getInt("color.progress-border", -1);
        backgroundColor = AppResources.getInt("color.bg", 0);
        fontColor = AppResources.getInt("color.font", -1);
        AppResources.getInt("color.menu-font", -1);

        textboxBackground = AppResources.getInt("color.textbox-bg", -1);
        textboxBorder = AppResources.getInt("color.textbox-border", 0);
        textboxFontColor = AppResources.getInt("color.textbox-font", 0);

        String style = AppResources.getAttribute(layout, "style");
        // Images and scrolling change only when the layout has a style. Otherwise they keep what
        // an earlier configure set.
        if (style != null) {
            headerImage = null;
            tileImage = null;

            // "header-main" is tested first, because indexOf("header") would also match it.
            if (style.indexOf("header-main") > -1) {
                headerImage = AppResources.loadImage("/main_header.png", false);
            } else if (style.indexOf("header") > -1) {
                headerImage = AppResources.loadImage("/top_header.png", false);
            }
            if (style.indexOf("tiles") > -1) {
                tileImage = AppResources.loadImage("/tile.png", false);
            }
            scrolling = (style.indexOf("scroll") > -1);
        }

        int canvasWidth = AppResources.screenWidth;
        int canvasHeight = AppResources.screenHeight;
        int i = 10;

        // Publish sizes as percentages of the screen, in steps of 10.
        while (i <= 100) {
            AppResources.setString("szw-" + i,
                    "" + (canvasWidth * i / 100), false);
            i += 10;
        }

        i = 10;
        while (i <= 100) {
            AppResources.setString("szh-" + i,
                    "" + (canvasHeight * i / 100), false);
            i += 10;
        }

        background = AppResources.loadImage("/menu_bg.png", false);
        menuTop = headerHeight();
        // Adds a quarter of the header height plus spacing. Example: a 40 px header with spacing 4
        // gives 40 + 10 + 4 = 54.
        menuTop = menuTop + (menuTop >> 2) + AppResources.getSpacing();
        int listHeight = AppResources.screenHeight - menuTop
                - AppResources.getSpacing();

        AppResources.setString("sz-text-y", "" + (headerHeight() + 1), false);
        AppResources.setString("sz-text-h", ""
                + (AppResources.screenHeight - headerHeight() - 2), false);
        AppResources.setString("sz-header-h", ""
                + headerHeight(), false);
        AppResources.setString("sz-menu-x",
                "" + (AppResources.screenWidth / 2 - background.getWidth() / 2),
                false);
        AppResources.setString("sz-menu-w", "" + background.getWidth(),
                false);
        AppResources.setString("sz-menu-y", "" + menuTop, false);
        AppResources.setString("sz-menu-h", ""
                + (background.getHeight() + 2), false);

        AppResources.setString("sz-list-h", "" + listHeight, false);
        // Reads back the sz-menu-h just stored, so the result equals the menu background's height.
        AppResources.setString("sz-menubottom", ""
                + (AppResources.getInt("sz-menu-h", 0) - 2), false);

        super.configure(viewId, option, layout, shown);
    }

    public void paint(Graphics g) {
        if (tileImage != null) {
            // Shifting the origin up and left by scrollOffset, with two extra rows and columns of
            // tiles, keeps the screen covered. The shift is undone afterwards.
            if (scrolling && scrollOffset > 0) {
                g.translate(-scrollOffset,
                        -scrollOffset);
            }

            int tileSize = tileImage.getWidth();
            int columns = AppResources.screenWidth / tileSize + 2;
            int rows = AppResources.screenHeight / tileSize + 2;
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    g.drawImage(tileImage, i * tileSize,
                            j * tileSize, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (scrolling && scrollOffset > 0) {
                g.translate(scrollOffset,
                        scrollOffset);
            }
        }


        if (headerImage != null) {
            // A header narrower than the screen gets a band in the background colour, so its sides
            // are filled.
            if (headerImage.getWidth() < AppResources.screenWidth) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, AppResources.screenWidth,
                        headerImage.getHeight());
            }
            // Centres the header.
            g.drawImage(headerImage, AppResources.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }


        super.paint(g);
    }

    /**
     * Wraps the offset to 0 at the tile width, e.g. 0..31 for a 32 px tile, where the tile pattern
     * repeats.
     */
    public void scrollTiles() {
        if (scrolling) {
            if (tileImage != null) {
                scrollOffset++;
                if (scrollOffset >= tileImage
                        .getWidth()) {
                    scrollOffset = 0;
                }
            }
        }
        super.scrollTiles();
    }
}
