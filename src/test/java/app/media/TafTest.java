/*
 * Opens the tell-a-friend view from the fourth main entry and replaces the emulator with a dynamic
 * proxy that records platformRequest URLs. It then types 1, 2, 3, uses backspace, and chooses
 * done. Exactly one sms: request is expected, with the number 12 and the stored taf.message as its
 * body.
 */
package app.media;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import app.Phone;
import app.core.AppResources;

public class TafTest
{
    @Test
    public void digitsBackspaceAndDoneSendTheNumber() throws Exception
    {
        Media.open(3, "view.action.taf");
        final Vector requests = new Vector();
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        // Every method except platformRequest is forwarded to the real emulator. platformRequest
        // only records its URL and answers FALSE, which in MIDP means the MIDlet need not exit.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest"))
                        return method.invoke(real, args);
                    requests.addElement(args[0]);
                    return Boolean.FALSE;
                }));
        Phone.key(Phone.FIRE); // leaves the confirm text
        Phone.key(Canvas.KEY_NUM1);
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM3);
        // The key comments mark two DOWN presses reaching backspace, which removes the 3, and one
        // more reaching done.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // backspace
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // done
        Media.until(5000, "the sms request", () -> !requests.isEmpty());
        // The extra wait lets any second request arrive, so the assertion checks there was exactly
        // one.
        Thread.sleep(500);
        // The expected URL has the form sms:<number>?body=<message>.
        assertEquals("[sms:12?body=" + AppResources.getString("taf.message") + "]", requests.toString());
    }
}
