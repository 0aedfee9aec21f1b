/*
 * Plays video in a Form with Start, Stop and Close commands, returning on close to the displayable
 * that was current when it was built. startVideo creates, realizes and starts the player, and any
 * exception takes the Close path. playerUpdate forwards player events to the display thread
 * through callSerially. The player field is shared with onPlayerEvent, which restarts playback at
 * the end of the media and clears the field when the player closes.
 */
package app.media;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import app.core.AppResources;

public final class VideoPlayer implements javax.microedition.lcdui.CommandListener, javax.microedition.media.PlayerListener
{
	private final VideoModule owner;
	private javax.microedition.lcdui.Command startCommand;
	private javax.microedition.lcdui.Command stopCommand;
	private javax.microedition.lcdui.Command closeCommand;

	private javax.microedition.lcdui.Form form;

	private javax.microedition.lcdui.Displayable previousDisplayable;

	private javax.microedition.midlet.MIDlet midlet;
	private javax.microedition.media.Player player;
	
	/** Title of the player form */
	private String title;
	
	VideoPlayer(VideoModule owner, javax.microedition.midlet.MIDlet midlet, String title)
	{
		this.owner = owner;
		this.midlet = midlet;
		this.title = title;
		// Captured before the form is shown, so Close can restore the earlier screen.
		this.previousDisplayable = javax.microedition.lcdui.Display.getDisplay(
		                                          this.midlet).getCurrent();

		// Start and Stop share type and priority; only one is on the form at a time, swapped on
		// each press.
		startCommand = new javax.microedition.lcdui.Command("Start",
		                                                 javax.microedition.lcdui.Command.OK,
		                                                 1);

		stopCommand = new javax.microedition.lcdui.Command("Stop",
		                                                 javax.microedition.lcdui.Command.OK,
		                                                 1);

		closeCommand = new javax.microedition.lcdui.Command("Close",
		                                                 javax.microedition.lcdui.Command.BACK,
		                                                 2);
	}

	public final void commandAction(javax.microedition.lcdui.Command c,
                                                javax.microedition.lcdui.Displayable s)
	{
		if (c == closeCommand)
		{
			synchronized (this)
			{
				// A MediaException from stop is ignored so close still runs; clearing the field
				// stops onPlayerEvent from restarting playback.
				if (player != null)
				{
					try
					{
						player.stop();
					}
					catch (javax.microedition.media.MediaException e)
					{
					}

					player.close();
					player = null;
				}

				javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(previousDisplayable);
				this.form = null;
				// Passes the owner's priority back so the app's screen resumes.
				AppResources.resumeScreen(owner.priority);
			}
		}
		else if (c == startCommand)
		{
			try
			{
				player.start();
				form.removeCommand(startCommand);
				form.addCommand(stopCommand);
			}
			catch (javax.microedition.media.MediaException me)
			{
			}
		}
		else if (c == stopCommand)
		{
			System.out.println("-pause: "+0L);
			
			try
			{
				player.stop();
				form.removeCommand(stopCommand);
				form.addCommand(startCommand);
			}
			catch (javax.microedition.media.MediaException me)
			{
			}
		}
	}

	public final void playerUpdate(javax.microedition.media.Player player,
	                                                String event, Object eventData)
	{
		System.out.println(event);

		// handle the event on the display thread
		final Display d = javax.microedition.lcdui.Display.getDisplay(midlet);
		d.callSerially(new PlayerTask(this, player, event, eventData));
	}

	public final void startVideo()
	{
		try
		{
			System.out.println("*** creating player");
			player = Manager.createPlayer(owner.videoUrl);
			player.addPlayerListener(this);
			// Asks for endless looping; onPlayerEvent also restarts playback on END_OF_MEDIA.
			player.setLoopCount(-1);
			player.realize();
			
			System.out.println("*** creating player DONE");
			
			form = new javax.microedition.lcdui.Form(title);

			javax.microedition.media.control.VideoControl vc =
			    (javax.microedition.media.control.VideoControl)player.getControl("VideoControl");

			if (vc != null)
			{
				// With USE_GUI_PRIMITIVE and a null argument, initDisplayMode returns an Item in
				// MIDP, appended so the video shows inside the form.
				Item item = (Item)vc.initDisplayMode(vc.USE_GUI_PRIMITIVE, null);
				form.append(item);
			}
			else
			{
				System.out.println("No video control!");
			}

			// Stop is shown first because playback starts right away.
			form.addCommand(stopCommand);
			form.addCommand(closeCommand);
			
			javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(form);	
 
			form.setCommandListener(this);

			player.start();
			System.out.println("*** media started");
		}
		catch (Exception e)
		{
			System.out.println("*** media exception: "+e.getMessage());
			// Nothing plays: the player is closed and the previous view returns, as Close does.
			commandAction(closeCommand, form);
		}

	}

	static void onPlayerEvent(VideoPlayer videoPlayer, Player player, String event, Object eventData)
	{
		if (event == PlayerListener.END_OF_MEDIA)
		{
			// if player hasn't been closed, restart it
			if (videoPlayer.player != null)
			{
				try
				{
					System.out.println("-end of media: start loop-");

					videoPlayer.player.start();
				}
				catch (MediaException me)
				{
					me.printStackTrace();
				}
			}
		}
		else if (event == PlayerListener.CLOSED)
		{
			// Clears the reference when the player closes, so a later Close skips stop and close.
			videoPlayer.player = null;
		}
	}
}
