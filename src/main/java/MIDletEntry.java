/*
 * Adapts the AppResources base for this application: font names get a "$" prefix, requests for the
 * main action view are routed through the ad view, extension names map to media screen classes,
 * and init stores a position derived from the screen height. The pendingView field carries a
 * routed view from one onViewChange call to the next, so the ad view is followed by the view that
 * was asked for.
 */
import app.media.ActionMenu;
import app.media.AdScreen;
import app.media.ContentView;
import app.media.GalleryScreen;
import app.media.ImapNavScreen;
import app.media.StreamView;
import app.media.StyledScreen;
import app.media.TextInputScreen;
import app.media.VideoModule;
import app.core.AppResources;
import app.core.Screen;

import javax.microedition.lcdui.Font;

public class MIDletEntry extends AppResources
{
	private int pendingView;

    protected final Font createFont(String name)
	{
		// Non-empty names without a "$" get one in front, e.g. "big" becomes "$big"; an empty name
		// passes through unchanged.
		if (name.length() > 0)
		{
			if (name.indexOf("$") == -1)
				name = ("$" + name);
		}
		return super.createFont(name);
	}

    protected final void onViewChange(int view, int option)
	{
		int viewNow;
		System.out.println("onViewChange");
		viewNow = view;
		// A stored view wins over the argument: with main=3 and ad=7, a call with 3 shows 7 and
		// stores 3, and the next call, whatever view it asks for, shows 3 and clears the store.
		if (pendingView != AppResources.NO_VIEW)
		{
			System.out.println("onViewChange - 1");
			viewNow = pendingView;
			pendingView = AppResources.NO_VIEW;
		}
		else
		{
			System.out.println("onViewChange - 2");
			pendingView = AppResources.NO_VIEW;
			if (view == getInt("view.action.main", 0))
			{
				pendingView = view;
				System.out.println("onViewChange - 3");
			}

			// leaving the main view shows the ad view first
			if (pendingView != AppResources.NO_VIEW)
			{
				System.out.println("onViewChange - 4");
				viewNow = getInt("view.action.ad", 0);
			}
		}

		System.out.println(("onViewChange - viewnow: " + viewNow));
		super.onViewChange(viewNow, option);
    }

    public final Screen createExtension(String name)
	{
		Screen extension;
		extension = null;
		// Names must match exactly; any name not listed here is handed to the base class.
		if (name.compareTo("pharo.ex.vstream") == 0)
			return new StreamView();
		if (name.compareTo("pharo.ex.content") == 0)
			extension = new ContentView();
		else if (name.compareTo("pharo.ex.gallery") == 0)
			extension = new GalleryScreen();
		else if (name.compareTo("pharo.ex.imap") == 0)
			extension = new ImapNavScreen();
		else if (name.compareTo("pharo.design") == 0)
			extension = new StyledScreen();
		else if (name.compareTo("pharo.ex.media") == 0)
			extension = new VideoModule();
		else if (name.compareTo("pharo.ex.actionhandler") == 0)
			extension = new ActionMenu();
		else if (name.compareTo("pharo.ex.taf") == 0)
			extension = new TextInputScreen();
		else if (name.compareTo("pharo.ex.ad") == 0)
			extension = new AdScreen();
		else
			extension = super.createExtension(name);
		return extension;
	}

    public final void onInit()
	{
		super.onInit();
		// Runs after the base init and stores half the screen height minus 12 as text, e.g. a
		// height of 320 gives "148".
		AppResources.setString("bottom.update-anim", ("" + (AppResources.screenHeight / 2 - 12)), true);
	}

    public MIDletEntry()
	{
		this.pendingView = AppResources.NO_VIEW;
	}
}
