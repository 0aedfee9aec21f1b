/*
 * Loads data feeds. A one-time parse of /data.xml records each feed's name, slot number and
 * optional handler class as sys.df.* string settings, and later calls read these back to create a
 * DataSource for a feed. startFeeds and openFeed work on the calling thread, while refreshAll and
 * loadFeedList start a worker thread that walks a semicolon-separated feed list. All shared state
 * is static: one FeedProgress that each new load resets, the system store, and the cache and name
 * of the last feed loaded. waitForLoad polls that progress. downloadBytes is a separate HTTP
 * helper that returns a URL's body as bytes and reports percent progress to a Palette.
 */
package app.feed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.core.AppResources;
import app.xml.XmlDocument;

/**
 * Each instance is one worker job. refreshAll or loadFeedList set its instance fields before the
 * thread starts, and only run and loadNext read them.
 */
public final class FeedLoader implements Runnable {

    /**
     * Cache built from the "$system" feed. getValue falls back to it when the active screen's data
     * does not hold a key.
     */
    private static ImageCache systemStore = null;
    /**
     * Together with currentKey, this holds the cache and name of the feed opened last. cacheFor
     * hands the cache out only for that same name, and resetCurrent clears both.
     */
    private static ImageCache currentStore = null;
    private static String currentKey = null;
    /**
     * Value of the format attribute on the first data element of /data.xml, set when the file is
     * parsed.
     */
    public static String format = null;
    /**
     * Feed names for a worker to load. A null entry is skipped.
     */
    private String[] pendingFeeds;
    /**
     * When true, run first builds pendingFeeds from every feed name registered in /data.xml.
     */
    private boolean loadAll;
    private Palette listener;
    /**
     * Created lazily, and reset before each load starts.
     */
    private static FeedProgress progress = null;
    /**
     * Makes loadDataXml parse /data.xml into the settings once, on the first call.
     */
    private static boolean initialized = false;
    /**
     * Kept after parsing only when the keep attribute of the data element is exactly "true".
     * Otherwise loadNext reloads the file whenever it needs a feed's config.
     */
    private static XmlDocument dataDoc = null;

    /**
     * Most recently started loader thread. Each refreshAll or loadFeedList call replaces it.
     */
    static Thread worker;

    /**
     * Reads the feed's slot from sys.df.<name>, then the handler class from sys.df.<slot>.dh. A
     * feed with no slot or no handler gets the default class name. Example: if "news" is the third
     * feed element and has a data-handler, sys.df.news is "3" and the class comes from
     * sys.df.3.dh. Callers test the result for null.
     */
    private static DataSource openStore(String feedName, boolean asImage) {
        DataSource store = null;
        String className = null;
        int slot = AppResources.getInt("sys.df." + feedName, -1);
        if (slot != -1) {
            className = AppResources.getString("sys.df." + slot + ".dh");
        }
        if (className == null) {
            className = "pharo.data";
        }
        store = AppResources.createDataSource(className);
        return store;
    }

    private static void loadDataXml() {
        if (initialized) {
            return;
        }

        XmlDocument root = AppResources.loadXml("/data.xml");
        // There is one index per path step: the first data element, then idx[1] counts feed
        // elements from 1. This is the same numbering loadNext uses to find a feed again.
        int[] idx = new int[]{1, 1};
        XmlDocument section = root.find("data", idx);
        String keepFlag = AppResources.getAttribute(section, "keep");
        format = AppResources.getAttribute(section, "format");

        dataDoc = root;
        idx[1] = 1;
        XmlDocument feed;
        while ((feed = root.find("data/feed", idx)) != null) {
            // A feed without a name still uses up a slot number, so slot numbers match each feed's
            // position in the file.
            String key = AppResources.getAttribute(feed, "name");
            if (key != null) {
                // Stores the mapping both ways, slot to name (.nm) and name to slot, plus the
                // optional handler class (.dh). A name used twice maps to its last slot.
                AppResources.setString("sys.df." + idx[1] + ".nm", key, false);
                AppResources.setString("sys.df." + key,
                        "" + idx[1], false);
                String dataHandler = AppResources.getAttribute(feed, "data-handler");
                if (dataHandler != null) {
                    AppResources.setString("sys.df." + idx[1] + ".dh", dataHandler, false);
                }
            }
            idx[1] = idx[1] + 1;
        }
        // Counts every feed element, named or not. With three feeds the loop leaves idx[1] at 4,
        // so the count is 3.
        AppResources.setString("sys.df.count", "" + (idx[1] - 1), false);
        if (keepFlag == null || keepFlag.compareTo("true") != 0) {
            dataDoc = null;
        }
        initialized = true;
    }

    /**
     * Opens the system store with the default handler class and blocks in waitForLoad. Only if
     * progress reports success is systemStore rebuilt from it. No listener is attached to
     * progress.
     */
    public static void startFeeds() {
        if (progress == null) {
            progress = new FeedProgress();
        }
        progress.listener = null;
        progress.reset();

        DataSource store = AppResources.createDataSource("pharo.data");
        if (store != null) {
            store.open("$system", progress);
            if (waitForLoad()) {
                systemStore = new ImageCache();
                systemStore.load(store);
            }
        }
    }

    /**
     * The active screen's data is checked first, then the system store. A type mismatch in the
     * active data falls through to the system store. Returns null if neither holds key with
     * exactly that type.
     */
    public static Object getValue(String key, int type) {
        Object value = null;
        ImageCache store;

        if ((store = BaseScreen.activeData) != null) {
            if (store.typeOf(key) == type) {
                value = store.get(key);
            }
        }
        if (value == null && systemStore != null
                && systemStore.typeOf(key) == type) {
            value = systemStore.get(key);
        }

        return value;
    }

    /**
     * Returns the cache only for an exact name match. A null name, any other name, or a call after
     * resetCurrent gets null.
     */
    public static ImageCache cacheFor(String feed) {
        if (feed != null && currentKey != null
                && currentKey.compareTo(feed) == 0) {
            return currentStore;
        }
        return null;
    }

    public static void resetCurrent() {
        currentStore = null;
        currentKey = null;
    }

    /**
     * Registers feeds first, then builds currentStore from the feed's data source before calling
     * store.open with the shared progress. It returns without waiting for progress.
     */
    public static void openFeed(String feed, Palette listener) {
        loadDataXml();
        if (feed == null) {
            return;
        }

        if (progress == null) {
            progress = new FeedProgress();
        }
        progress.listener = null;
        progress.reset();

        DataSource store = openStore(feed, false);
        if (store != null) {
            currentStore = new ImageCache();
            currentStore.load(store);
            currentKey = feed;
            store.open(feed, progress);
        }
    }

    /**
     * Sleeps in 100 ms steps until progress stops running, then returns its success flag. If no
     * load ever created progress, the result is false. Interruptions are swallowed, so the loop
     * ends only when running turns false.
     */
    public static boolean waitForLoad() {
        boolean ok = false;

        if (progress != null) {
            while (progress.running) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }

            ok = progress.succeeded;
        }
        return ok;
    }

    /**
     * Deletes the persistent cache named "sys_cache_" plus the feed name, e.g. sys_cache_news, but
     * only when a data source can be created for that feed.
     */
    public static void clearFeed(String feed) {
        DataSource store = openStore(feed, false);
        if (store != null) {
            String cacheName = "sys_cache_" + feed;
            AppResources.deleteCache(cacheName);
        }
    }

    /**
     * The listener is handed to the worker, which attaches it to progress only once the feed list
     * is known.
     */
    public static void refreshAll(Palette listener) {
        loadDataXml();

        FeedLoader loader = new FeedLoader();
        loader.pendingFeeds = null;
        loader.loadAll = true;
        loader.listener = listener;

        worker = new Thread(loader);
        worker.start();
    }

    /**
     * Example list: "$system;news". Progress is reset and given the listener here, before the
     * worker thread starts.
     */
    public static void loadFeedList(String feedList, Palette listener) {
        if (feedList == null || feedList.length() == 0) {
            return;
        }

        loadDataXml();

        if (progress == null) {
            progress = new FeedProgress();
        }
        progress.listener = listener;
        progress.reset();

        FeedLoader loader = new FeedLoader();
        loader.pendingFeeds = AppResources.split(feedList, ';');
        loader.loadAll = false;
        loader.listener = null;

        worker = new Thread(loader);
        worker.start();
    }

    /**
     * For each feed in order, this builds currentStore and, for "$system", systemStore too. It
     * then finds the feed's config element by slot and passes it to store.load. Progress gets the
     * list length as total and counts completed feeds.
     */
    private void loadNext() {
        progress.total = pendingFeeds.length;
        for (int i = 0; i < pendingFeeds.length; i++) {
            String feedName = pendingFeeds[i];
            if (feedName != null) {
                DataSource store = openStore(feedName, false);
                if (store != null) {
                    currentStore = new ImageCache();
                    currentStore.load(store);
                    currentKey = feedName;

                    if (feedName.compareTo("$system") == 0) {
                        systemStore = new ImageCache();
                        systemStore.load(store);
                    }

                    String feedKey = feedName;
                    XmlDocument feedConfig = null;
                    // A feed not declared in /data.xml has no slot and is loaded with a null
                    // config.
                    int slot = AppResources.getInt("sys.df." + feedKey, -1);
                    if (slot != -1) {
                        {
                            // Reload the data file temporarily if it was not kept in memory.
                            boolean ownDoc = false;
                            if (dataDoc == null) {
                                dataDoc = AppResources.loadXml("/data.xml");
                                ownDoc = true;
                            }
                            if (dataDoc != null) {
                                // {1, slot} picks the first data element and the slot-th feed
                                // under it.
                                int[] pathIndex = new int[]{1, slot};
                                feedConfig = dataDoc.find("data/feed", pathIndex);
                                // A tree loaded only for this lookup is dropped again, so dataDoc
                                // is left as loadDataXml set it.
                                if (ownDoc) {
                                    dataDoc = null;
                                }
                            }
                        }
                    }
                    store.load(feedName, feedConfig, progress);
                }
            }

            // Once progress is no longer running, loading stops after the current feed. Later
            // feeds are skipped and completed is not advanced for this one.
            if (!progress.running) {
                break;
            }
            progress.completed++;
        }

    }

    /**
     * Reports -1 first, the same value downloadBytes sends when the size is unknown. In loadAll
     * mode it joins the non-empty names sys.df.1.nm through sys.df.<count>.nm and continues as a
     * list load. Example: names a, none, c give "a;c". If there are no names it reports 100 and
     * ends.
     */
    public final void run() {
        if (loadAll) {
            if (listener != null) {
                listener.onProgress(-1);
            }

            loadDataXml();

            {
                int total = AppResources.getInt("sys.df.count", 0);
                StringBuffer sb = new StringBuffer();
                for (int i = 1; i <= total; i++) {
                    String key = "sys.df." + i + ".nm";
                    String val = AppResources.getString(key);
                    if (val != null && val.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append(';');
                        }
                        sb.append(val);
                    }
                }
                String feedList = sb.toString();
                if (feedList.length() > 0) {
                    if (progress == null) {
                        progress = new FeedProgress();
                    }
                    progress.listener = listener;
                    progress.reset();
                    pendingFeeds = AppResources.split(feedList, ';');
                    // From here on the listener lives only on progress, and the instance acts like
                    // a loadFeedList job.
                    loadAll = false;
                    listener = null;
                } else {
                    {
                        if (listener != null) {
                            listener.onProgress(100);
                        }
                        return;
                    }
                }
            }
        }

        loadNext();
    }

    /**
     * Returns the whole response body. On any exception it returns null, stores the message under
     * sys.error and calls listener.onError(1). Redirect codes 307, 303, 302 and 301 are followed,
     * each on a fresh connection, until another code arrives.
     */
    public static byte[] downloadBytes(String url, Palette listener) {
        HttpConnection conn = null;
        DataInputStream in = null;
        byte[] data = null;
        try {
            {
                // Follow redirects until a non-redirect response arrives.
                String current = url;
                boolean following = true;
                while (following && current != null) {
                    {
                        System.out.println("PHARO CONNECTING: "
                                + current);
                        conn = (HttpConnection) Connector.open(current);
                        following = false;
                        {
                            // The device header falls back from the platform property to the
                            // model, then the name, then an empty string.
                            String ua = null;
                            ua = System.getProperty("microedition.platform");
                            if (ua == null || ua.length() == 0) {
                                ua = System.getProperty("device.model");
                            }
                            if (ua == null || ua.length() == 0) {
                                ua = System.getProperty("device.name");
                            }
                            if (ua == null) {
                                ua = "";
                            }
                            conn.setRequestProperty("x-Pharo-User-agent", ua);
                        }
                        conn.setRequestProperty("x-Pharo-Ads", "1");
                        {
                            // getResponseCode sends the request, so the request headers must be
                            // set before this call.
                            int code = conn.getResponseCode();
                            switch (code) {
                                case HttpConnection.HTTP_TEMP_REDIRECT:
                                case HttpConnection.HTTP_SEE_OTHER:
                                case HttpConnection.HTTP_MOVED_TEMP:
                                case HttpConnection.HTTP_MOVED_PERM:
                                    String location = conn
                                            .getHeaderField("Location");
                                    if (location != null
                                            && location.startsWith("/")) {
                                        StringBuffer fullUrl = new StringBuffer();
                                        fullUrl.append("http://");
                                        fullUrl.append(conn.getHost());
                                        fullUrl.append(':');
                                        fullUrl.append(conn.getPort());
                                        fullUrl.append(location);
                                        location = fullUrl.toString();
                                    }
                                    // The redirecting connection is closed and nulled here, so
                                    // finally only closes the last one.
                                    conn.close();
                                    conn = null;
                                    current = location;
                                    following = true;
                                    break;
                                default:
                            }
                        }
                    }
                }

            }
            in = conn.openDataInputStream();
            // getLength gives -1 when the server sends no length. Progress is then reported once
            // as -1 instead of as percentages.
            int len = (int) conn.getLength();
            int initialSize = 4096;
            boolean known = false;
            if (len > -1) {
                known = true;
            }

            // The buffer starts at 4096 bytes and doubles when full (8192, 16384 and so on). Bytes
            // are read one at a time.
            data = new byte[initialSize];
            byte[] buffer = data;
            int count = 0;
            int lastProgress = -1;

            if (!known && listener != null) {
                listener.onProgress(-1);
            }

            for (int value = -1; (value = in.read()) != -1;) {
                if (count >= data.length) {
                    byte[] next = new byte[data.length * 2];
                    System.arraycopy(data, 0, next, 0, data.length);
                    data = next;
                }

                buffer = data;
                int idx = count++;
                buffer[idx] = (byte) value;

                if (known && listener != null) {
                    // Divides by count when more bytes arrive than were declared, so the value
                    // never exceeds 100. It is clamped to 1..99 and sent only when it changes,
                    // leaving 100 for the end. Example: 2048 of 8192 bytes gives 25.
                    int progress = count * 100 / (count > len ? count : len);
                    if (progress <= 0) {
                        progress = 1;
                    }
                    if (progress >= 100) {
                        progress = 99;
                    }
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(progress);
                    }
                }
            }

            // Trims the buffer to exactly the bytes read. An empty body gives a zero-length array.
            if (count < data.length) {
                byte[] trimmed = new byte[count];
                System.arraycopy(data, 0, trimmed, 0, count);
                data = trimmed;
            }

            if (listener != null) {
                listener.onProgress(100);
            }
        } catch (Exception e) {
            {
                AppResources.setString("sys.error", "download error: "
                        + e.getMessage(), true);
                if (listener != null) {
                    listener.onError(1);
                }
                data = null;
            }
        } finally {
            // Stream and connection are closed on every path, and close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }

        return data;
    }
}
