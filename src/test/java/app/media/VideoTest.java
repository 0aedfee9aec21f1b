/*
 * Opens the video view from the fifth main entry. The test checks that it takes its clip URL from
 * Phone.host, puts a Form on the display and starts a player with the VideoPlayer registered as
 * listener. It then chooses Stop, Start and Close through the emulator's command path. Close must
 * release and close the player, put the canvas back on the display, and end on the main view.
 */
package app.media;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.Phone;
import app.core.AppResources;
import app.core.Screen;

public class VideoTest
{
    /** The emulator's path for a command chosen on the current Displayable. */
    static void command(VideoPlayer vp, String name, Form form) throws Exception
    {
        // The command is read from the named field of the VideoPlayer and delivered through the
        // emulator's display access, just as a user choosing it would deliver it.
        MIDletBridge.getMIDletAccess(AppResources.midlet).getDisplayAccess().commandAction((Command) Phone.get(vp, name), form);
    }

    @Test
    public void stopStartAndCloseReturnToMainView() throws Exception
    {
        Screen v = Media.open(4, "view.action.video");
        assertEquals(Phone.host + "/video/clip.3gp", Phone.get(v, "videoUrl"));
        VideoPlayer vp = (VideoPlayer) Phone.get(v, "player");
        Player player = (Player) Phone.get(vp, "player");
        Form form = (Form) Phone.get(vp, "form");
        final Display display = Display.getDisplay(AppResources.midlet);
        assertSame(form, display.getCurrent());
        assertEquals(Player.STARTED, player.getState());
        // The player's listeners vector must hold the VideoPlayer itself.
        assertTrue(((Vector) Phone.get(player, "listeners")).contains(vp));

        command(vp, "stopCommand", form);
        Thread.sleep(500); // player events run through callSerially
        assertEquals("Stop leaves the player stopped", Player.PREFETCHED, player.getState());
        command(vp, "startCommand", form);
        // Start right after stop puts the player back in STARTED.
        assertEquals(Player.STARTED, player.getState());
        command(vp, "closeCommand", form);
        // Close must clear the VideoPlayer's player field as well as close the player.
        assertNull(Phone.get(vp, "player"));
        assertEquals(Player.CLOSED, player.getState());
        final Object canvas = Phone.get(AppResources.class, "canvas");
        // The wait is needed because, as the inline note says, setCurrent is queued.
        Media.until(2000, "the canvas", () -> display.getCurrent() == canvas); // setCurrent is queued
        Phone.waitFor(Phone.view("view.action.main"), 6000);
    }
}
