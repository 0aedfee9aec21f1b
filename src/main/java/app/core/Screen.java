package app.core;

import javax.microedition.lcdui.Graphics;

import app.xml.XmlDocument;

/**
 * A view or a part of one: the update thread, the canvas and the owning view call these.
 */
public interface Screen
{
    void configure(int viewId, int option, XmlDocument layout, boolean shown);

    void setBounds(int x, int y, int w, int h);

    void handleKey(int keyCode, int gameAction);

    void onPointerPressed(int x, int y);

    void onPointerDragged(int x, int y);

    void onPointerReleased(int x, int y);

    void paint(Graphics g);

    void setActive(boolean active);

    void update();
}
