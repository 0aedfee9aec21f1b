/*
 * Checks that openFeed reads a feed from its saved copy once the server is stopped after
 * Phone.start saved every feed, and fails after clearFeed removes that copy.
 */
package app.feed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Phone;

public class FeedCacheTest
{
    @Test
    public void openFeedReadsTheSavedCopyUntilCleared() throws Exception
    {
        Phone.start();
        Phone.server.stop(0);
        FeedLoader.openFeed("gallery", null);
        assertTrue(FeedLoader.waitForLoad());
        assertEquals(2, FeedLoader.cacheFor("gallery").typeOf("g_icon1"));
        FeedLoader.clearFeed("gallery");
        FeedLoader.openFeed("gallery", null);
        assertFalse(FeedLoader.waitForLoad());
    }
}
