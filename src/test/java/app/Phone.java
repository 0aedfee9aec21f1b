package app;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;

import app.core.AppResources;
import app.core.Screen;
import app.feed.FeedLoader;
import app.feed.Palette;

/**
 * Runs the real MIDlet headless in MicroEmulator, with the feed stand-in served from 127.0.0.1,
 * and drives it by keys. One MIDlet per test JVM (surefire forks a JVM per test class).
 */
public final class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static HttpServer server;
    public static String host;
    private static int lastProgress;

    /** Serves stubs/feeds on a free port of 127.0.0.1; extra contexts can be added to server. */
    public static synchronized void serve() throws Exception
    {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                File file = new File("stubs/feeds" + exchange.getRequestURI().getPath());
                if (!file.isFile())
                {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void reply(HttpExchange exchange, int code, byte[] body) throws java.io.IOException
    {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Starts the MIDlet headless and waits for its first main view. */
    public static synchronized void boot() throws Exception
    {
        serve();
        if (AppResources.midlet != null)
            return;
        Thread thread = new Thread()
        {
            public void run()
            {
                org.microemu.app.Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "MIDletEntry"});
            }
        };
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 30000;
        while (AppResources.getString("view.action.main") == null && System.currentTimeMillis() < end)
            Thread.sleep(50);
        waitFor(view("view.action.main"), 30000);
    }

    /** Boots, points feed.host at the local server, refreshes every feed and shows the main view. */
    public static synchronized void start() throws Exception
    {
        boot();
        AppResources.setString("feed.host", host, false);
        lastProgress = 0;
        FeedLoader.refreshAll(new Palette()
        {
            public void onProgress(int percent)
            {
                lastProgress = percent;
            }

            public void onError(int error)
            {
                lastProgress = -2;
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (lastProgress != 100 && lastProgress != -2 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        if (lastProgress != 100)
            throw new AssertionError("feed refresh ended at " + lastProgress);
        show("view.action.main");
    }

    public static int view(String key)
    {
        return AppResources.getInt(key, -100);
    }

    /** Shows a view as the program would and waits until it is the current one. */
    public static void show(String key) throws Exception
    {
        AppResources.showView(view(key), false);
        waitFor(view(key), 10000);
    }

    public static void waitFor(int viewId, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            if (AppResources.currentSession() == viewId && get(AppResources.class, "requestedView").equals(-1))
            {
                Thread.sleep(250);
                if (AppResources.currentSession() == viewId)
                    return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("view " + viewId + " not shown; current " + AppResources.currentSession());
    }

    /** Presses and releases a key on the canvas, then lets the update thread run. */
    public static void key(int code) throws Exception
    {
        MIDletBridge.getMIDletAccess(AppResources.midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(AppResources.midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(300);
    }

    public static Screen current() throws Exception
    {
        return (Screen) get(AppResources.class, "current");
    }

    /** Reads a field of an object, or a static field when given a class. */
    public static Object get(Object target, String name) throws Exception
    {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true)
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            }
            catch (NoSuchFieldException e)
            {
                type = type.getSuperclass();
                if (type == null)
                    throw e;
            }
        }
    }
}
