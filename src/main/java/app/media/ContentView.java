/*
 * Drives a content screen that acts either as a group list or as a single item's info page,
 * depending on which view id it is configured for. configure records the mode and sets up the
 * ActionMenu over the matching document path. For the item page it also loads the info images and
 * stores their layout rectangles as strings in AppResources, which paint reads back. refreshMenu
 * runs after configure, after pointer presses and on group-mode messages. It keeps "content.group"
 * in step with the hovered menu entry and goes straight to the item view when that group has no
 * action but does have a first item.
 */
package app.media;

import app.core.AppResources;
import app.feed.BaseScreen;
import app.feed.MessageListener;
import app.xml.XmlDocument;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContentView extends StyledScreen implements MessageListener {
    private Image infoImage;
    private Image infoTitle;
    private Image infoText;
    private Image infoDivider;
    private Image infoDivText;
    /**
     * True only for the main action view and the content view; every other id is treated as an
     * item view.
     */
    private boolean inGroup;
    private boolean infoVisible;

    private ActionMenu menu = new ActionMenu();

    public final void configure(int viewId, int option, XmlDocument layout, boolean shown) {
        inGroup = false;
        // "data.content" records which of the two group views was entered, so a later item view
        // knows which view back should return to.
        if (viewId == AppResources.getInt("view.action.main", 0)) {
            inGroup = true;
            AppResources.setString("data.content", "main", true);
        } else if (viewId == AppResources.getInt("view.content", 0)) {
            inGroup = true;
            AppResources.setString("data.content", "content", true);
        }
        if (inGroup) {
            // go to content group view
            menu.setup(BaseScreen.getDocument(), "CONTENT/GROUP", "1,@@content.group@@");
            // The group index is 1-based: a hover position of 0 stores "1".
            AppResources.setString("content.group", (new StringBuffer()).append("").append(AppResources.getInt("sys.menu.hover", 0) + 1).toString(), true);
        } else {
            // item view: back leads to the view it was opened from
            menu.setup(BaseScreen.getDocument(), "CONTENT/GROUP/ITEM", "1,@@bm:content-group@@,@@bm:content-item@@");
            AppResources.resetFlag("$back");
            if (AppResources.getString("data.content").compareTo("main") == 0) {
                AppResources.setBackView(AppResources.getInt("view.action.main", 0));
            } else {
                AppResources.setBackView(AppResources.getInt("view.content", 0));
            }
        }

        //configure header
        setListener(this);
        // Only item views get the info layout; in group mode the image fields keep whatever an
        // earlier item configuration loaded, and paint skips them.
        infoVisible = !inGroup;
        if (infoVisible) {
            // headerImage belongs to the superclass and is loaded only if not already set; every
            // offset below is stacked under it.
            if (headerImage == null) {
                headerImage = AppResources.loadImage("/main_header.png", false);
            }
            infoDivider = AppResources.loadImage("/info_div.png", false);
            infoImage = AppResources.loadImage("/info_img.png", false);
            infoTitle = AppResources.loadImage("/info_title.png", false);
            infoDivText = AppResources.loadImage("/info_div_text.png", false);
            infoText = AppResources.loadImage("/info_text.png", false);
            AppResources.setString("info.title.x", "0", true);
            // Rectangles are stored as decimal strings; a 20-pixel header and a 4-pixel divider
            // put the title at y 24.
            AppResources.setString("info.title.y", (new StringBuffer()).append("").append(headerImage.getHeight() + infoDivider.getHeight()).toString(), true);
            AppResources.setString("info.title.w", (new StringBuffer()).append("").append(infoTitle.getWidth()).toString(), true);
            AppResources.setString("info.title.h", (new StringBuffer()).append("").append(infoTitle.getHeight()).toString(), true);
            AppResources.setString("info.text.x", "0", true);
            // The text area starts below the header, the divider, the title and the strip drawn
            // under the title, e.g. 20+4+30+6 = 60.
            AppResources.setString("info.text.y", (new StringBuffer()).append("").append(headerImage.getHeight() + infoDivider.getHeight() + infoTitle.getHeight() + infoDivText.getHeight()).toString(), true);
            AppResources.setString("info.text.w", (new StringBuffer()).append("").append(AppResources.screenWidth).toString(), true);
            // Reads back the info.text.y stored above, so it must come after that line; the bottom
            // strip is also subtracted, so a 320-pixel screen gives 320-60-6 = 254.
            AppResources.setString("info.text.h", (new StringBuffer()).append("").append(AppResources.screenHeight - AppResources.getInt("info.text.y", 0) - infoDivText.getHeight()).toString(), true);
            // The image is right-aligned and shares the title's top edge.
            AppResources.setString("info.img.x", (new StringBuffer()).append("").append(AppResources.screenWidth - infoImage.getWidth()).toString(), true);
            AppResources.setString("info.img.y", AppResources.getString("info.title.y"), true);
            AppResources.setString("info.img.w", (new StringBuffer()).append("").append(infoImage.getWidth()).toString(), true);
            AppResources.setString("info.img.h", (new StringBuffer()).append("").append(infoImage.getHeight()).toString(), true);
            // Inset by two margins on the left, and the width loses two margins on each side:
            // margin 3 on a 240-pixel screen gives x 6 and width 228.
            AppResources.setString("info.header.x", (new StringBuffer()).append("").append(AppResources.getMargin()<<1).toString(), true);
            AppResources.setString("info.header.y", "0", true);
            AppResources.setString("info.header.w", (new StringBuffer()).append("").append(AppResources.screenWidth - (AppResources.getMargin()<<2)).toString(), true);
            AppResources.setString("info.header.h", (new StringBuffer()).append("").append(headerImage.getHeight()).toString(), true);
        }

        menu.active = inGroup;
        super.configure(viewId, option, layout, shown);
        // Called after all other setup; in group mode it may switch to the item view at once.
        refreshMenu();
    }

    /**
     * Does nothing in item mode. The lookup targets the first item of the current group, so group
     * 2 reads "dat:CONTENT/GROUP/ITEM.title#1,2,1". If the menu has no action name and that title
     * is non-empty, it selects entry 1 and shows the item view.
     */
    private void refreshMenu() {
        if (inGroup) {
            AppResources.setString("content.group", (new StringBuffer()).append("").append(AppResources.getInt("sys.menu.hover", 0) + 1).toString(), true);
            menu.loadActions();
            if (menu.actionName == null || menu.actionName.length() <= 0) {
                String title = AppResources.getString("dat:CONTENT/GROUP/ITEM.title#1," + AppResources.getString("content.group") + ",1");
                if (title != null && title.length() > 0) {
                    // go to content item view
                    AppResources.setFlag("$select", true);
                    AppResources.setSelection(1);
                    AppResources.showView(AppResources.getInt("view.content-item", 0), false);
                }
            }
        }
    }

    /**
     * A press can move the hover, so the group index, and any jump to the item view, are refreshed
     * after the base has handled the press.
     */
    public final void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        refreshMenu();
    }

    /**
     * The info pieces are drawn first so that the base screen paints over them.
     */
    public final void paint(Graphics graphics) {
        if (infoVisible) {
            if (infoTitle != null) {
                graphics.drawImage(infoTitle, AppResources.getInt("info.title.x", 0), AppResources.getInt("info.title.y", 0), Graphics.TOP | Graphics.LEFT);
            }
            if (infoText != null) {
                // tile the text background down to the bottom of the screen
                int x = AppResources.getInt("info.text.x", 0);
                // Repeats the text background from its top edge down to the bottom of the screen,
                // one image height per step.
                for (int y = AppResources.getInt("info.text.y", 0);
                        y < AppResources.screenHeight;
                        y += infoText.getHeight()) {
                    graphics.drawImage(infoText, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (infoImage != null) {
                graphics.drawImage(infoImage, AppResources.getInt("info.img.x", 0), AppResources.getInt("info.img.y", 0), Graphics.TOP | Graphics.LEFT);
            }
            if (infoDivider != null) {
                graphics.drawImage(infoDivider, 0, headerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            if (infoDivText != null) {
                // The divider-text strip is drawn twice: once under the title and once against the
                // bottom edge.
                graphics.drawImage(infoDivText, 0, headerImage.getHeight() + infoDivider.getHeight() + infoTitle.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(infoDivText, 0, AppResources.screenHeight - infoDivText.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        super.paint(graphics);
    }

    /**
     * Group views rerun the full refresh, which may open the item view; item views only reload the
     * menu actions.
     */
    public final void onMessage(String message) {
        if (inGroup)
            refreshMenu();
        else
            menu.loadActions();
    }
}
