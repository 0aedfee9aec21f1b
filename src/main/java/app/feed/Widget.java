package app.feed;

/**
 * A part of a view's layout that the owning BaseScreen moves, releases and reloads.
 */
public interface Widget
{
    void move(int dx, int dy);

    void keyReleased(int keyCode, int action);

    void release(boolean force);

    void donData(String key);
}
