package app.feed;

/**
 * Told by a BaseScreen when the hovered menu entry changes.
 */
public interface MessageListener
{
    void onMessage(String message);
}
