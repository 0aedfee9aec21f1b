/*
 * Shows a background map image panned so that the selected hotspot sits near the centre, with a
 * marker or per-item image drawn on the hotspot, its title in a bar along the bottom and an
 * optional reply label along the top. configure loads the background and starts at the top NAV
 * level. loadPages reads the item list for the current basePath and pageId. showPage reads the
 * selected item's style and hotspot, sets scroll targets, builds the title label and records the
 * 1-based index in the "imap.nav" setting. handleKey moves the selection or, on fire, descends
 * into a child NAV level. update advances the wobble and eases the view toward its targets.
 */
package app.media;

import app.core.AppResources;
import app.core.Screen;
import app.feed.BaseScreen;
import app.xml.XmlDocument;

public final class ImapNavScreen  extends StyledScreen
{
	/**
	 * Set up with the same basePath and pageId pattern as the item list, and re-run by showPage
	 * after every selection change.
	 */
	private ActionMenu navLoader = new ActionMenu();
	/**
	 * Parallel to images: index i holds the title of item i + 1 in the setting keys.
	 */
	private java.util.Vector titles = new java.util.Vector();
	/**
	 * Holds null where an item has no image, so indexes stay aligned with titles.
	 */
	private java.util.Vector images = new java.util.Vector();
	private String basePath;
	private String pageId;
	private javax.microedition.lcdui.Image backgroundImage;
	/**
	 * Current drawing offset of the background, moved toward targetOffsetX and targetOffsetY a
	 * step per update.
	 */
	private int offsetX;
	private int offsetY;
	private int targetOffsetX;
	private int targetOffsetY;
	/**
	 * Both are -1 when the selected item gives no coordinate, and then nothing is drawn at the
	 * hotspot.
	 */
	private int hotspotX, hotspotY;
	
	private Screen titleBox;
	private Screen replyBox;

	/**
	 * Zero-based, while setting keys use selectedIndex + 1.
	 */
	private int selectedIndex;

	/**
	 * wobbleStyle 0 means no wobble, 1 horizontal, 2 vertical; wobbleOffset swings between -3 and
	 * 3.
	 */
	private int wobbleStyle, wobbleOffset;
	private boolean wobbleReverse;
	
	/**
	 * Set by showPage when the selected item has a child NAV level, and read by handleKey on fire.
	 */
	private boolean hasNav;
	



	public final void configure(int viewId, int option, XmlDocument document, boolean shown)
	{
		super.configure(viewId, option, document, shown);

		// Without a document, neither resources nor item lists can be read, so the screen stays
		// empty.
		if (getDocument() == null)
		{
			return;
		}

		// the background image is loaded from a path or from a cached or document resource
		String backImageName = AppResources.getString("dat:IMAP.img#1");
		if (backImageName != null && backImageName.length() > 0)
		{
			// A name starting with "/" is loaded as a path, and any other name is tried in the
			// image cache first, then as a document resource.
			if (backImageName.indexOf("/") == 0)
			{
				backgroundImage = AppResources.loadImage(backImageName, false);
			}
			else
			{
				backgroundImage = AppResources.readCachedImage(backImageName);
				if (backgroundImage == null)
				{
					backgroundImage = (javax.microedition.lcdui.Image) getDocument().resource(backImageName);
				}
			}
		}

		basePath = "IMAP/NAV";
		pageId = "1";

		// Reset to the first item before navLoader.setup so that its "@@imap.nav@@" pattern starts
		// at that item.
		AppResources.setString("imap.nav", "1", true);
		navLoader.setup(BaseScreen.getDocument(), basePath,  pageId + ",@@imap.nav@@");

		loadPages();
		showPage();
	}

	private int contentHeight()
	{
		// Screen height less the header and the title bar, e.g. 320 - 40 - 20 = 260.
		return ((headerImage != null)? AppResources.screenHeight
		                              - headerImage.getHeight() : AppResources.screenHeight)
		       - lineHeight();
	}


	private void loadPages()
	{
		// Reads titles with i = 1, 2, … until one is null or empty, e.g. "dat:IMAP/NAV.title#1,1"
		// at the top level.
		int i = 1;
		String title = AppResources.getString("dat:" + basePath + ".title#" + pageId + "," + i);
		// Both lists are cleared before refilling, so a descent replaces the previous level's
		// items.
		titles.removeAllElements();
		images.removeAllElements();

		while (title != null && title.length() > 0)
		{
			String image = AppResources.getString("dat:" + basePath + ".img#" + pageId + "," + i);

			// an image was supplied
			if (image != null && image.length() > 0)
			{
				if (image.indexOf("/") == 0)
					images.addElement(AppResources.loadImage(image, false));
				else
				{
					// attempt to load as a resource
					javax.microedition.lcdui.Image img = AppResources.readCachedImage(image);
					if (img == null)
					{
						img = (javax.microedition.lcdui.Image) getDocument().resource(image);
					}
					images.addElement(img);
				}
			}
			else
			{
				images.addElement(null);
			}

			titles.addElement(title.toString());
			i++;
			title = AppResources.getString("dat:" + basePath + ".title#" + pageId + "," + i);
		}
	}

	private static int lineHeight()
	{
		// Four pixels of padding over the default font height.
		return AppResources.getFont("").getHeight() + 4;
	}

	private static int titleWidth()
	{
		// Screen width less margin + 1 on both sides, e.g. 240 - 2 × (4 + 1) = 230.
		return AppResources.screenWidth - ((AppResources.getMargin() + 1) << 1);
	}

	private int titleBarY()
	{
		return AppResources.screenHeight - lineHeight() - 1;
	}


	public final void paint(javax.microedition.lcdui.Graphics g)
	{
		super.paint(g);

		// Clipping starts below the header, so a scrolled background never covers it.
		g.setClip(0, headerHeight(), AppResources.screenWidth,
		          AppResources.screenHeight);

		if (backgroundImage != null)
		{
			g.drawImage(backgroundImage, 0 + offsetX, headerHeight() + offsetY,
			            javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		}

		if (hotspotX != -1 && hotspotY != -1)
		{
			g.setColor(0xffffff);

			int x = 0 + hotspotX + offsetX;
			int y = (headerHeight()) + hotspotY + offsetY;

			int wbx = 0;
			int wby = 0;
			if (wobbleStyle == 1)
			{
				wbx = wobbleOffset;
			}
			if (wobbleStyle == 2)
			{
				wby = wobbleOffset;
			}
			if (images.elementAt(selectedIndex) == null)
			{
				AppResources.drawMarker(g, x + wbx, y + wby, 3);
			}
			else
			{
				javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) images.elementAt(
				                                         selectedIndex);
				// The item image is centred on the hotspot by subtracting half its width and
				// height.
				g.drawImage(img, x - (img.getWidth()>>1) + wbx, y - (img.getHeight()>>1) + wby,
				            javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
			}
		}

		if (titles.size() > 0)
		{
			g.setFont(AppResources.getFont(""));
			int lineHeight = lineHeight();
			int titleWidth = titleWidth();
			int titleX = AppResources.getMargin() + 1;
			int titleY = titleBarY();
			g.setColor(backgroundColor);
			g.fillRect(0, titleY, AppResources.screenWidth, AppResources.screenHeight - titleY);
			g.setColor(fontColor);
			// The arrows are drawn only while blinkOn holds, so they flash, and only when there is
			// more than one item to move between.
			if (titles.size() > 1 && AppResources.blinkOn())
			{
				AppResources.drawArrow(g, 0,
				                               titleY + (lineHeight >> 1),
				                               javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.LEFT);
				AppResources.drawIcon(g, AppResources.screenWidth,
				                               (titleY + (lineHeight >> 1)),
				                               javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.RIGHT);
			}
			g.setColor(textboxBackground);
			g.fillRect(titleX, titleY, titleWidth, lineHeight);
			g.setColor(textboxBorder);
			g.drawRect(titleX, titleY, titleWidth, lineHeight);

			// The reply background is drawn here but its text after the title, so the label sits
			// on top.
			if (replyBox != null)
			{
				g.setColor(textboxBackground);
				g.fillRoundRect(2, headerHeight() + 1, AppResources.screenWidth - 4, lineHeight(), 8, 8);
				g.setColor(textboxBorder);
				g.drawRoundRect(2, headerHeight() + 1, AppResources.screenWidth - 4, lineHeight(), 8, 8);
			}
		}

		if (titleBox != null)
		{
			titleBox.paint(g);
		}

		if (replyBox != null)
		{
			replyBox.paint(g);
		}
	}

	public final void handleKey(int key, int action)
	{
		super.handleKey(key, action);

		// Fire builds the reply label for the selected item, or clears it when none is set, before
		// any descent, so the reply stays shown at the new level.
		if (key == AppResources.fireKey || action == javax.microedition.lcdui.Canvas.FIRE)
		{
			String reply = AppResources.getString("dat:" + basePath + ".reply#" + pageId + ","
			                                                + (selectedIndex + 1));
System.out.println("REPLY: "+reply);
			if (reply != null && reply.length() > 0)
			{
				replyBox = BaseScreen.createLabel(reply, 4, headerHeight() + 2,
				                                            AppResources.screenWidth - 8,
				                                            lineHeight() - 2,
				                                            true, false, "", textboxFontColor, "center", "center");
			}
			else
			{
				replyBox = null;
			}
			
			// if there is a NAV section (recursively), then add that as an ID and switch
			if(hasNav)
			{
				// Descends one level, e.g. basePath "IMAP/NAV" with pageId "1" and stored index 2
				// becomes "IMAP/NAV/NAV" with pageId "1,2".
				basePath = basePath + "/NAV";
				pageId = pageId + "," + AppResources.getString("imap.nav");
				selectedIndex = 0;
				AppResources.setString("imap.nav", "1", true);
				navLoader.setup(BaseScreen.getDocument(), basePath,  pageId + ",@@imap.nav@@");
				loadPages();
				showPage();
				
			}
		}

		// Left and right wrap around, e.g. left from 0 with 4 items gives 3; showPage runs on any
		// key while more than one item exists.
		if (titles.size() > 1)
		{
			if (action == javax.microedition.lcdui.Canvas.LEFT)
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = titles.size() - 1;
				}
			}

			if (action == javax.microedition.lcdui.Canvas.RIGHT)
			{
				selectedIndex++;
				if (selectedIndex >= titles.size())
				{
					selectedIndex = 0;
				}
			}

			showPage();
		}
	}

	private void showPage()
	{
		String style = AppResources.getString("dat:" + basePath + ".style#" + pageId + ","
		                                                + (selectedIndex + 1));
		// Reset first so an item without a style does not keep the previous item's wobble.
		wobbleStyle = 0;

		if (style != null && style.length() > 0)
		{
			if (style.indexOf("hwobble") > -1)
				wobbleStyle = 1;
			else if (style.indexOf("vwobble") > -1)
				wobbleStyle = 2;


		}

		hotspotX = AppResources.getInt("dat:" + basePath + ".x#" +
		                             pageId + "," + (selectedIndex + 1), -1);
		hotspotY = AppResources.getInt("dat:" + basePath + ".y#" +
		                             pageId + "," + (selectedIndex + 1), -1);


		// center viewport around the hotspot
		if (backgroundImage != null)
		{
			int centerX = AppResources.screenWidth >> 1;
			int centerY = contentHeight() >> 1;

			// A wide image is panned so the hotspot sits at the centre, clamped so no edge shows,
			// e.g. width 240, image 600, hotspot 500: 120 - 500 = -380, raised to 240 - 600 =
			// -360.
			if (backgroundImage.getWidth() > AppResources.screenWidth)
			{
				targetOffsetX = centerX - hotspotX;

				if (targetOffsetX < AppResources.screenWidth - backgroundImage.getWidth())
				{
					targetOffsetX = AppResources.screenWidth - backgroundImage.getWidth();
				}

				if (targetOffsetX > 0)
				{
					targetOffsetX = 0;
				}
			}
			else
			{
				// A narrow image is centred and its offset set at once, so it never scrolls.
				targetOffsetX = (AppResources.screenWidth >> 1) - (backgroundImage.getWidth() >> 1);
				offsetX = targetOffsetX;
			}

			if (backgroundImage.getHeight() > contentHeight())
			{
				targetOffsetY = centerY - hotspotY;

				if (targetOffsetY < contentHeight() - backgroundImage.getHeight())
				{
					targetOffsetY = contentHeight() - backgroundImage.getHeight();
				}

				if (targetOffsetY > 0)
				{
					targetOffsetY = 0;
				}
			}
			else
			{
				targetOffsetY = (contentHeight() >> 1) - (backgroundImage.getHeight() >> 1);
				offsetY = targetOffsetY;
			}
		}

		titleBox = BaseScreen.createLabel((String) titles.elementAt(selectedIndex),
		                                                AppResources.getMargin() + 1
		                                                + 1,
		                                                titleBarY() + 1,
		                                                titleWidth() - 2,
		                                                lineHeight() - 2,
		                                                true, false,
		                                                "", textboxFontColor,
		                                                "center",
		                                                "center");


		// check for child recursive nav. if so, show button
		String navTest = "dat:" + basePath + "/NAV" + ".title#" +
		                  pageId + "," + (selectedIndex + 1) + ",1";
		// True when the child level's first title exists, e.g. "dat:IMAP/NAV/NAV.title#1,1,1" for
		// the first item at the top level.
		hasNav = ((navTest 									= AppResources.getString(navTest)) != null
		          && navTest.length() 						> 0);

		// store the index
		AppResources.setString("imap.nav", "" + (selectedIndex + 1), true);
		AppResources.flushSettings(AppResources.settingsStore);

		navLoader.loadActions();

		// if we currently don't have a selected menu item
		// and we have a NAV, select this by itself
		if (hasNav && AppResources.getSelectedKey().length() == 0)
		{
			AppResources.setFlag("$select", true);
		}

	}


	public final void update()
	{
		super.update();

		// update wobble
		if (wobbleReverse)
		{
			wobbleOffset--;

			// Steps by one per update between 3 and -3, reversing at each end.
			if (wobbleOffset <= -3)
			{
				wobbleReverse = false;
			}
		}
		else
		{
			wobbleOffset++;

			if (wobbleOffset >= 3)
			{
				wobbleReverse = true;
			}
		}

		// update the title box
		if (titleBox != null)
			titleBox.update();

		if (replyBox != null)
			replyBox.update();


		// scroll the view; the last few pixels, where a quarter rounds to 0, are snapped
		int offset =  (offsetX - targetOffsetX) / 4;

		if (offset < 0)
		{
			offset = -offset;
		}

		if (offset > 0 && offsetX < targetOffsetX - offset)
		{
			offsetX += offset;
		}
		else if (offset > 0 && offsetX > targetOffsetX + offset)
		{
			offsetX -= offset;
		}
		else
		{
			offsetX = targetOffsetX;
		}

		offset =  (offsetY - targetOffsetY) / 4;

		if (offset < 0)
		{
			offset = -offset;
		}

		if (offset > 0 && offsetY < targetOffsetY - offset)
		{
			offsetY += offset;
		}
		else if (offset > 0 && offsetY > targetOffsetY + offset)
		{
			offsetY -= offset;
		}
		else
		{
			offsetY = targetOffsetY;
		}
	}
}
