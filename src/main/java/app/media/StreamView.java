/*
 * Shows a child screen built from the layout's "vstream" node and, each time the base screen's
 * steps finish, swaps between two instances of that child's class. configure creates both
 * instances but configures only the first. At swap time update configures the spare and shows it,
 * then waits out delayMs before resetting the base step counters so the cycle repeats. Pointer
 * events and painting go to the child currently shown; the base screen handles input first and is
 * painted over the child.
 */
package app.media;

import app.core.AppResources;
import app.core.Screen;
import app.feed.BaseScreen;
import app.xml.XmlDocument;

import javax.microedition.lcdui.Graphics;

public final class StreamView extends BaseScreen {
    /**
     * The vstream node, or null when the layout has none; it is reused to configure the spare
     * child at every swap.
     */
    private XmlDocument vstreamData;
    private Screen view;
    private Screen pendingView;
    /**
     * Measured from startTime, which is set in configure and at each restart, not at the swap: if
     * the steps finish after 1500 ms, the next cycle begins 500 ms after the swap.
     */
    private int delayMs = 2000;
    private long elapsed = 0;
    private long startTime = 0;
    private boolean switching;

    /**
     * Both children are deactivated whatever value is passed in.
     */
    public final void setActive(boolean active) {
        super.setActive(active);
        if (view != null) {
            view.setActive(false);
        }
        if (pendingView != null) {
            pendingView.setActive(false);
        }
    }

    public final void update() {
        super.update();
        if (view != null) {
            view.update();
        }
        // The first pass at the last step swaps views. Later passes wait until delayMs has passed
        // before restarting. Without a second child (no "vstream" node, or its class failed) the
        // base steps end there, as in a plain view.
        if (step == stepCount && pendingView != null) {
            if (!switching) {
                pendingView.setBounds(x, y, width, height);
                pendingView.configure(viewId, viewParam, vstreamData, false);

                // show the freshly prepared view and keep the old one for the next round
                Screen shown = view;
                view = pendingView;
                shown.setActive(false);
                pendingView = shown;

                switching = true;
                try {
                    Thread.sleep(50);
                } catch (Exception e) {}
            } else {
                elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= delayMs) {
                    // Resetting step and frame lets the base steps run again toward the next swap.
                    step = frame = 0;
                    switching = false;
                    startTime = System.currentTimeMillis();
                }
            }
        }
    }

    public final void configure(int viewId, int option, XmlDocument layout, boolean shown) {
        super.configure(viewId, option, layout, shown);
        // From here on, layout means the vstream node; the base screen was already configured with
        // the full layout.
        layout = layout.find("vstream", new int[]{1});
        if (layout != null) {
            String viewClass = AppResources.getAttribute(layout, "class");
            if (viewClass == null) {
                viewClass = AppResources.getDefaultViewClass();
            }
            System.out.println("class: " + viewClass);
            try {
                view = AppResources.createView(viewClass);
                view.setBounds(x, y, width, height);
                view.configure(viewId, viewParam, layout, false);

                // The spare uses the same class but stays unconfigured until its first swap.
                pendingView = AppResources.createView(viewClass);
            } catch (Exception exception) {
                System.out.println("ERROR creating view class (vstream)!");
            }

        }
        vstreamData = layout;
        switching = false;
        startTime = System.currentTimeMillis();
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    public final void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        if (view != null) {
            view.onPointerPressed(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        super.onPointerDragged(x, y);
        if (view != null) {
            view.onPointerDragged(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        super.onPointerReleased(x, y);
        if (view != null) {
            view.onPointerReleased(x, y);
        }
    }

    public final void paint(Graphics graphics) {
        // The child is painted first so that the base screen draws over it.
        if (view != null) {
            view.paint(graphics);
        }
        super.paint(graphics);
    }
}
