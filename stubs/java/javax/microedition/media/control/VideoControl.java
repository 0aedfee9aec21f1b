/*
 * Stand-in for the phone's video device (the emulator has no VideoControl): only what
 * app.media.VideoPlayer calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control
{
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
