package app.media;

import app.core.AppResources;
import app.core.Screen;
import app.feed.BaseScreen;
import app.xml.XmlDocument;

import javax.microedition.lcdui.Graphics;

/**
 * Shows one child screen and keeps a second of the same class. Each time the base steps finish,
 * the second is reconfigured and swapped in, then the cycle waits before restarting.
 */
public final class StreamView extends BaseScreen {
    private XmlDocument vstreamData;
    private Screen view;
    private Screen pendingView;
    private int delayMs = 2000;
    private long elapsed = 0;
    private long startTime = 0;
    private boolean switching;

    /**
     * Children always stay inactive whatever the flag, and only this view takes part in
     * activation.
     */
    public final void setActive(boolean flag) {
        super.setActive(flag);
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
                Screen stream = view;
                view = pendingView;
                stream.setActive(false);
                pendingView = stream;

                switching = true;
                try {
                    Thread.sleep(50);
                } catch (Exception e) {}
            } else {
                // Timed from the last restart or configure, not from the swap, so the animation
                // time counts toward the 2000 ms.
                elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= delayMs) {
                    step = frame = 0;
                    switching = false;
                    startTime = System.currentTimeMillis();
                }
            }
        }
    }

    public final void configure(int i, int j, XmlDocument xmldocument, boolean flag) {
        super.configure(i, j, xmldocument, flag);
        // From here children get the "vstream" node, while super was given the whole document.
        xmldocument = xmldocument.find("vstream", new int[]{1});
        if (xmldocument != null) {
            String view_class = AppResources.getAttribute(xmldocument, "class");
            if (view_class == null) {
                view_class = AppResources.getDefaultViewClass();
            }
            System.out.println((new StringBuffer()).append("class: ").append(view_class).toString());
            try {
                view = AppResources.createView(view_class);
                view.setBounds(x, y, width, height);
                view.configure(viewId, viewParam, xmldocument, false);

                // Created now but configured only at its first swap.
                pendingView = AppResources.createView(view_class);
            } catch (Exception exception) {
                System.out.println("ERROR creating view class (vstream)!");
            }

        }
        // Kept for each swap. Null when no "vstream" node exists.
        vstreamData = xmldocument;
        switching = false;
        startTime = System.currentTimeMillis();
    }

    public final void setBounds(int i, int j, int k, int l) {
        super.setBounds(i, j, k, l);
    }

    /**
     * Pointer input goes only to the visible child.
     */
    public final void onPointerPressed(int i, int j) {
        super.onPointerPressed(i, j);
        if (view != null) {
            view.onPointerPressed(i, j);
        }
    }

    public final void onPointerDragged(int i, int j) {
        super.onPointerDragged(i, j);
        if (view != null) {
            view.onPointerDragged(i, j);
        }
    }

    public final void onPointerReleased(int i, int j) {
        super.onPointerReleased(i, j);
        if (view != null) {
            view.onPointerReleased(i, j);
        }
    }

    public final void paint(Graphics graphics) {
        // Child first, so the base view paints over it.
        if (view != null) {
            view.paint(graphics);
        }
        super.paint(graphics);
    }
}
