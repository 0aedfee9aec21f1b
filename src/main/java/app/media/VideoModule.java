/*
 * A screen that only starts video: configure takes the URL from the "action-val" setting when it
 * is non-empty, otherwise keeps the default, and hands control to a new VideoPlayer whose form
 * replaces the display, so every Screen callback here is empty.
 */
package app.media;

import app.core.AppResources;
import app.core.Screen;
import app.xml.XmlDocument;

public final class VideoModule implements Screen
{
	private VideoPlayer player;
	
	String videoUrl = "http://video.example/3gp.asp";
	
	/** Handed back to the resources when the player is closed */
	int priority = 1;

	public final void configure(int viewId, int option, XmlDocument document, boolean shown)
	{

		// get the video url
		String url = AppResources.getString("action-val");
		if (url != null && url.length() > 0)
			videoUrl = url;
			
		// A new player is built on each configure.
		this.player = new VideoPlayer(this, AppResources.midlet, "Video Player");	
		player.startVideo();
	}

	public final void onPointerPressed(int x, int y) {}
	public final void onPointerDragged(int x, int y) {}
	public final void onPointerReleased(int x, int y) {}
	public final void handleKey(int key, int action) {}
	public final void paint(javax.microedition.lcdui.Graphics g) {}
	public final void setActive(boolean active) {}
	public final void update() {}
	public final void setBounds(int x, int y, int w, int h) {}
}
