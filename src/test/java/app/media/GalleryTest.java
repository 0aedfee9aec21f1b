/*
 * Moves to the second gallery item and fires it. The test then waits until playback reaches
 * frameIndex 1, and checks that exactly two frames were loaded and stored byte for byte in
 * gallery_cache records 1 and 2.
 */
package app.media;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import app.Phone;
import app.core.AppResources;
import app.core.Screen;

public class GalleryTest
{
    @Test
    public void fireOnTwoFrameItemCachesFramesAndPlaysThem() throws Exception
    {
        final Screen g = Media.open(0, "view.action.gallery");
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // Waits up to 10 seconds for frameIndex to become 1.
        Media.until(10000, "frame 1", () -> Phone.get(g, "frameIndex").equals(1));
        assertEquals(2, Phone.get(g, "loadedFrames"));
        // Records are numbered from 1, and each holds the exact bytes of one served frame file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/feeds/img/f1.png")), AppResources.loadCache("gallery_cache", 1));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/feeds/img/f2.png")), AppResources.loadCache("gallery_cache", 2));
        // No record 3, so only the two frames of this item are cached.
        assertNull(AppResources.loadCache("gallery_cache", 3));
    }
}
