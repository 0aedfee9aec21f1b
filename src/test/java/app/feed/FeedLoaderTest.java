/*
 * Tests FeedLoader against the local server: refreshing all feeds or a named list into saved
 * copies, getValue choosing a value by type from BaseScreen.activeData, following absolute and
 * relative redirects with progress, and a refused connection. Phone.start runs once for the class;
 * the recorder puts each progress value as an Integer and each error as a string into seen, which
 * is new for each test because JUnit makes a new instance per test.
 */
package app.feed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import app.Phone;
import app.core.AppResources;
import app.xml.XmlDocument;

public class FeedLoaderTest
{
    static final byte[] BODY = new byte[10000];
    /**
     * Filled by the recorder in call order, so the assertions can check the whole sequence of
     * progress and errors.
     */
    final Vector seen = new Vector();
    final Palette recorder = new Palette()
    {
        public void onProgress(int p)
        {
            seen.addElement(new Integer(p));
        }

        public void onError(int e)
        {
            seen.addElement("error " + e);
        }
    };

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        // Storing (byte) i gives a 0 to 255 pattern that repeats and includes negative bytes, so a
        // lost, doubled or reordered byte fails assertArrayEquals.
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) i;
        // /body answers 200 with BODY; /abs answers 302 to a full URL and /rel to a bare path,
        // which the client must resolve against the host.
        serve("/body", null);
        serve("/abs", Phone.host + "/body");
        serve("/rel", "/body");
    }

    static void serve(String path, final String location)
    {
        Phone.server.createContext(path, new HttpHandler()
        {
            public void handle(HttpExchange x) throws java.io.IOException
            {
                if (location != null)
                    x.getResponseHeaders().set("Location", location);
                // A redirect carries an empty body, so only the final request delivers bytes.
                Phone.reply(x, location == null ? 200 : 302, location == null ? BODY : new byte[0]);
            }
        });
    }

    int last()
    {
        // The cast assumes the last entry is a progress value; an error string there throws
        // ClassCastException.
        return ((Integer) seen.lastElement()).intValue();
    }

    @Test
    public void refreshAllLoadsEveryFeed() throws Exception
    {
        XmlDocument data = AppResources.loadXml("/data.xml");
        XmlDocument feed;
        for (int n = 1; (feed = data.find("data/feed", new int[]{1, n})) != null; n++)
            AppResources.deleteCache("sys_cache_" + feed.attribute("name"));
        FeedLoader.refreshAll(recorder);
        // join returns after 20 seconds even if the worker is still running, in which case the
        // checks below fail.
        FeedLoader.worker.join(20000);
        for (int n = 1; (feed = data.find("data/feed", new int[]{1, n})) != null; n++)
            assertNotNull(feed.attribute("name"), AppResources.loadCache("sys_cache_" + feed.attribute("name"), 1));
        for (int i = 1; i < seen.size(); i++)
            assertTrue(seen.toString(), ((Integer) seen.elementAt(i)).intValue() >= ((Integer) seen.elementAt(i - 1)).intValue());
        assertEquals(100, last());
    }

    @Test
    public void loadFeedListLoadsOnlyTheNamedFeeds() throws Exception
    {
        AppResources.deleteCache("sys_cache_gallery");
        AppResources.deleteCache("sys_cache_imap");
        FeedLoader.loadFeedList("gallery", recorder);
        FeedLoader.worker.join(20000);
        assertNotNull(AppResources.loadCache("sys_cache_gallery", 1));
        // imap was deleted and not named, so it must stay absent.
        assertNull(AppResources.loadCache("sys_cache_imap", 1));
        assertEquals(100, last());
    }

    @Test
    public void getValuePrefersActiveDataOfTheRightType() throws Exception
    {
        // The document holds text under both keys, so an image for sys_logo can only come from
        // somewhere other than this document.
        final XmlDocument doc = new XmlDocument(null);
        doc.attach("sys_welcome", "mine");
        doc.attach("sys_logo", "text");
        ImageCache own = new ImageCache();
        own.load(new DataSource()
        {
            public void open(String name, FeedProgress p)
            {
            }

            public void load(String name, XmlDocument config, FeedProgress p)
            {
            }

            public XmlDocument document()
            {
                return doc;
            }
        });
        ImageCache before = BaseScreen.activeData;
        BaseScreen.activeData = own;
        try
        {
            assertEquals("mine", FeedLoader.getValue("sys_welcome", 1));
            assertTrue(FeedLoader.getValue("sys_logo", 2) instanceof javax.microedition.lcdui.Image);
            // sys_welcome has only text, so asking for an image gives null.
            assertNull(FeedLoader.getValue("sys_welcome", 2));
        }
        finally
        {
            // activeData is a shared static, so it is restored even when an assertion fails.
            BaseScreen.activeData = before;
        }
    }

    @Test
    public void downloadFollowsRedirectsAndReportsProgress() throws Exception
    {
        // The first download passes no listener, so seen records only the /rel download.
        assertArrayEquals(BODY, FeedLoader.downloadBytes(Phone.host + "/abs", null));
        assertArrayEquals(BODY, FeedLoader.downloadBytes(Phone.host + "/rel", recorder));
        for (int i = 0; i < seen.size() - 1; i++)
        {
            int p = ((Integer) seen.elementAt(i)).intValue();
            // Every value but the last must lie between 1 and 99 and rise strictly; the last,
            // checked below, is 100.
            assertTrue(seen.toString(), p >= 1 && p <= 99 && (i == 0 || p > ((Integer) seen.elementAt(i - 1)).intValue()));
        }
        assertEquals(100, last());
    }

    @Test
    public void refusedConnectionGivesNullAndError() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        // Closing the socket frees a port with nothing listening, so the connection is expected to
        // be refused.
        socket.close();
        // Emptying sys.error first lets the length check show that the failed download wrote a
        // message.
        AppResources.setString("sys.error", "", false);
        assertNull(FeedLoader.downloadBytes("http://127.0.0.1:" + port + "/x", recorder));
        assertTrue(AppResources.getString("sys.error").length() > 0);
        // One error and no progress value may be reported.
        assertEquals("[error 1]", seen.toString());
    }
}
