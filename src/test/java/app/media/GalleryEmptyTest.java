/*
 * Serves /gallery.xml from a static string that each test sets before opening the gallery, so each
 * test chooses its own feed. One test checks that an empty gallery paints and takes keys without
 * starting a load. The other checks that an item with no picture source falls back to the broken
 * image and lets loading end.
 */
package app.media;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import app.Phone;
import app.core.AppResources;
import app.core.Screen;

public class GalleryEmptyTest
{
    /**
     * volatile because the server thread reads the field while the test thread writes it.
     */
    private static volatile String gallery;

    @BeforeClass
    public static void serveGallery() throws Exception
    {
        // Starts the server once for the class. The handler registered next answers every
        // /gallery.xml request with whatever feed is current.
        Phone.serve();
        Phone.server.createContext("/gallery.xml", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                // Replies with status 200 and the current feed's bytes.
                Phone.reply(exchange, 200, gallery.getBytes());
            }
        });
    }

    /** Serves the given gallery feed and opens the gallery view. */
    private static Screen open(String feed) throws Exception
    {
        gallery = feed;
        return Media.open(0, "view.action.gallery");
    }

    @Test
    public void galleryWithoutItemsPaintsAndTakesKeys() throws Exception
    {
        // A gallery with no ITEM elements must paint and take RIGHT and FIRE without throwing and
        // without leaving a loading thread.
        Screen g = open("<GALLERY/>");
        g.paint(Image.createImage(240, 320).getGraphics());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertNull(Phone.get(g, "loadingThread"));
    }

    @Test
    public void itemWithoutSourceShowsBrokenImageAndTakesFireAgain() throws Exception
    {
        // The item has a title but no source. FIRE still starts loading, which must end within 3
        // seconds and show the broken image.
        final Screen g = open("<GALLERY><ITEM title=\"No picture\"/></GALLERY>");
        Phone.key(Phone.FIRE);
        Media.until(3000, "loading to end", () -> Phone.get(g, "loadingThread") == null);
        Image broken = AppResources.loadImage("/gallery_broken.png", false);
        Image shown = (Image) Phone.get(g, "currentFrame");
        assertEquals(broken.getWidth() + "x" + broken.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }
}
