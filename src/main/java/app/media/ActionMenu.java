/*
 * A Screen that draws nothing, ignores input and only manages action settings. After setup has
 * given it a scope and key, loadActions reads the item's settings, publishes action-val and
 * action-val2, resolves its action view and done-action, and sets the action label. configure then
 * has two paths. For any action other than select, it shows the pending menu action's view, or the
 * main view, and clears the pending values. For select, it copies the done-action into the pending
 * values and shows the last loaded action's view. Most of this state is static, so it carries over
 * between instances.
 */
package app.media;

import javax.microedition.lcdui.Graphics;

import app.core.Screen;
import app.core.AppResources;
import app.xml.XmlDocument;

public final class ActionMenu implements Screen {

    private int actionId;
    String actionName;
    private String scope;
    private String key;
    /**
     * These three all start as the no-view id. lastAction is the view loadActions resolved last,
     * and selectedAction is the one configure is about to show.
     */
    private static int unsetValue = AppResources.NO_VIEW;
    private static int lastAction = AppResources.NO_VIEW;
    private static int selectedAction = AppResources.NO_VIEW;
    /**
     * The menu fields hold the pending action that select copies from the done fields. The done
     * fields come from the last loaded item that had an action.
     */
    private static String menuAction;
    private static String menuLabel;
    private static String menuValue;
    private static String menuValue2;
    private static String doneAction;
    private static String doneLabel;
    private static String doneValue;
    private static String doneValue2;
    /**
     * Passed to setActionLabel when a label is shown.
     */
    public boolean active = false;

    /**
     * Must run before loadActions, since every setting key is built from scope and key.
     */
    public final void setup(XmlDocument layout, String scope, String key) {
        this.scope = scope;
        this.key = key;
    }

    public final void setSize(int width, int height) {
    }

    public final void paint(Graphics g) {
    }

    public final void setActive(boolean focused) {
    }

    public final void loadActions() {
        actionId = unsetValue;
        actionName = readSetting("action");
        if (actionName != null && actionName.length() > 0) {
            actionId = AppResources.getInt(
                    "view.action." + actionName, AppResources.NO_VIEW);
        }

        // Both values are cleared first, so an item without an action or without values leaves
        // nothing from a previous item.
        String label = "";
        AppResources.setString("action-val", label, true);
        label = "";
        AppResources.setString("action-val2", label,
                true);
        if (actionId != unsetValue) {
            String value = readSetting("action-val");
            String value2 = readSetting("action-val2");
            if (value != null && value.length() > 0) {
                AppResources.setString("action-val",
                        value, true);
            }
            if (value2 != null && value2.length() > 0) {
                AppResources.setString("action-val2",
                        value2, true);
            }
            // The done fields are replaced only for an item with an action. Otherwise the previous
            // item's values stay.
            doneAction = readSetting("done-action");
            doneLabel = readSetting("done-action-label");
            doneValue = readSetting("done-action-val");
            doneValue2 = readSetting("done-action-val2");
        }
        // Stored even when unset, in which case configure falls back to the main view.
        lastAction = actionId;

        String actionLabel;
        // A non-empty label shows the action label, sets action mode 1 and maps select to
        // view.action.select. An empty label hides it and unmaps select.
        if ((actionLabel = resolveLabel()) != null && actionLabel.length() > 0) {
            AppResources.setActionLabel(resolveLabel(), active);
            AppResources.setActionMode(1);
            AppResources.setSelectAction(
                    AppResources.getInt("view.action.select", 0));
        } else {
            AppResources.setActionLabel("", false);
            AppResources.setSelectAction(AppResources.NO_VIEW);
        }
    }

    /**
     * Example: scope "news" and name "action" give "dat:news.action#" plus the encoded key.
     */
    private String readSetting(String name) {
        String settingKey;
        return AppResources.getString(
                settingKey = "dat:" + scope + "."
                + name + "#" + AppResources.encodeKey(key));
    }

    /**
     * Checks in order: the item's own action-label, then "" when there is no action, then
     * str.action.<actionName>, and finally the literal "$select".
     */
    private String resolveLabel() {
        String label;
        if ((label = readSetting("action-label")) == null || label.length() == 0) {
            if (actionId == unsetValue) {
                return "";
            }
            label = AppResources.getString(
                    "str.action." + actionName);
            if (label == null || label.length() == 0) {
                return "$select";
            }
        }
        return label;
    }

    public final void configure(int action, int source, XmlDocument layout, boolean reset) {
        if (action != AppResources.getInt(
                "view.action.select", 0)) {
            AppResources.setString("action-val",
                    "", true);
            AppResources.setString("action-val2",
                    "", true);
            if (menuAction != null && menuAction.length() > 0) {
                selectedAction = AppResources.getInt(
                        "view.action." + menuAction,
                        AppResources.NO_VIEW);
                // Pending values are copied only when this instance's item had an action.
                if (actionId != unsetValue) {
                    if (menuValue != null
                            && menuValue.length() > 0) {
                        AppResources.setString("action-val",
                                menuValue, true);
                    }
                    if (menuValue2 != null
                            && menuValue2.length() > 0) {
                        AppResources.setString("action-val2",
                                menuValue2, true);
                    }
                }
            }
            if (selectedAction == AppResources.NO_VIEW) {
                selectedAction = AppResources.getInt(
                        "view.action.main", 0);
            }
            AppResources.showView(selectedAction, false);
            // Pending state is cleared once its view has been shown, so a later call starts
            // without it.
            selectedAction = AppResources.NO_VIEW;
            menuAction = null;
            menuLabel = null;
            menuValue = null;
            menuValue2 = null;
        } else {
            menuAction = doneAction;
            menuLabel = doneLabel;
            menuValue = doneValue;
            menuValue2 = doneValue2;
            // The done label defaults to "$menu" and is replaced by done-action-label when that is
            // non-empty.
            AppResources.setString("action.done.label",
                    "$menu", true);
            if (menuLabel != null && menuLabel.length() > 0) {
                AppResources.setString(
                        "action.done.label", menuLabel,
                        true);
            }
            if (lastAction == AppResources.NO_VIEW) {
                lastAction = AppResources.getInt(
                        "view.action.main", 0);
            }
            AppResources.showView(lastAction, false);
        }
    }

    public final void setBounds(int x, int y, int w, int h) {
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
    }

    public final void onPointerDragged(int x, int y) {
    }

    public final void handleKey(int keyCode, int gameAction) {
    }

    public final void update() {
    }

    public final void hideNotify() {
    }
}
