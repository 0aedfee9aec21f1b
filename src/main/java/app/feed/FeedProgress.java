package app.feed;

/**
 * The progress shared by the feed loads: total feeds, completed ones, and the listener that sees
 * the overall percentage.
 */
public final class FeedProgress implements Palette
{
    public Palette listener;
    public boolean running;
    public boolean succeeded;
    public int total;
    public int completed;

    public void reset()
    {
        running = true;
        succeeded = false;
        total = 1;
        completed = 0;
    }

    public void onProgress(int percent)
    {
        if (listener != null)
            listener.onProgress((completed * 100 + percent) / total);
        if (percent == 100 && completed >= total - 1)
        {
            succeeded = true;
            running = false;
        }
    }

    public void onError(int error)
    {
        succeeded = false;
        running = false;
        if (listener != null)
            listener.onError(error);
    }
}
