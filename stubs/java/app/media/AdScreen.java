/*
 * Stand-in for the ad service: shows a blank placeholder, then after about two seconds (or on
 * any key) goes on to the main view.
 */
package app.media;

import javax.microedition.lcdui.Graphics;

import app.core.AppResources;
import app.core.Screen;
import app.xml.XmlDocument;

public final class AdScreen implements Screen
{
    /** Update ticks (about 100 ms each) before the main view is shown. */
    private static final int TICKS = 20;

    private int x, y, width, height;
    private int ticks = -1;

    public void configure(int viewId, int option, XmlDocument layout, boolean shown)
    {
        ticks = 0;
    }

    public void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public void handleKey(int keyCode, int gameAction)
    {
        proceed();
    }

    public void onPointerPressed(int x, int y)
    {
    }

    public void onPointerDragged(int x, int y)
    {
    }

    public void onPointerReleased(int x, int y)
    {
    }

    public void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
    }

    public void setActive(boolean active)
    {
    }

    public void update()
    {
        if (ticks >= 0 && ++ticks >= TICKS)
            proceed();
    }

    private synchronized void proceed()
    {
        if (ticks == -2)
            return;
        ticks = -2;
        AppResources.showView(AppResources.getInt("view.action.main", 0), true);
    }
}
