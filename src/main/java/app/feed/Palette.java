package app.feed;

/**
 * Receives the progress of a download or a feed load, and holds the colours that the views share.
 */
public interface Palette
{
    int textColor = 0xFFFFFF;
    int backgroundColor = 0x000000;
    int panelColor = 0x303030;
    int borderColor = 0xFFFFFF;
    int labelColor = 0xFFFFFF;

    /**
     * A percentage from 0 to 100, or -1 when it cannot be known.
     */
    void onProgress(int percent);

    void onError(int error);
}
