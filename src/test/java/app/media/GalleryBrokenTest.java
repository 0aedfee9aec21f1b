/*
 * Stops the feed server before FIRE, so the gallery download is refused. The test then checks that
 * the shown frame has the size of the broken-image picture and that no loading thread remains.
 */
package app.media;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.Phone;
import app.core.AppResources;
import app.core.Screen;

public class GalleryBrokenTest
{
    @Test
    public void refusedDownloadShowsBrokenImage() throws Exception
    {
        final Screen g = Media.open(0, "view.action.gallery");
        // HttpServer.stop(0) closes the server without waiting for open exchanges.
        Phone.server.stop(0);
        Phone.key(Phone.FIRE);
        Media.until(10000, "a frame", () -> Phone.get(g, "currentFrame") != null);
        Image shown = (Image) Phone.get(g, "currentFrame");
        Image broken = AppResources.loadImage("/gallery_broken.png", false);
        // Only the sizes, as "WxH", are compared, since a separately loaded Image is a different
        // object.
        assertEquals(broken.getWidth() + "x" + broken.getHeight(), shown.getWidth() + "x" + shown.getHeight());
        assertNull(Phone.get(g, "loadingThread"));
    }
}
