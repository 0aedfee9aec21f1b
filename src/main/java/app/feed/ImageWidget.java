/*
 * Shows one image inside a rectangle, placed by the valign and halign attributes and, when flash
 * is true, drawn only during the blink-on phase. configure reads the attributes and loads the
 * image. When the node has a data-binding, the widget registers with BaseScreen, and donData
 * reloads the image when matching data arrives. setBounds and move position the box, and key and
 * pointer input are ignored.
 */
package app.feed;

import app.xml.XmlDocument;
import app.core.AppResources;
import app.core.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageWidget implements Widget, Screen
{
    private int x;
    private int y;
    private int width;
    private int height;
    private Image image;
    private XmlDocument node;
    private boolean flash;
    private int valign;
    private int halign;

    /**
     * Returns true whenever the node has a data-binding, even one that resolves to empty, so the
     * caller registers for data; the image itself may still be null.
     */
    private boolean loadImage()
	{
		String binding;
		String path;
		ImageCache cache;
		binding = AppResources.getAttribute(this.node, "data-binding");
		path = "";
		this.image = null;
		if (binding != null)
			path = BaseScreen.resolve(binding);
		if (path.length() != 0)
		{
			cache = BaseScreen.activeData;
			if (cache != null)
			{
				// absolute paths are read directly, others come from the image cache
				if (path.indexOf("/") == 0)
				{
					this.image = AppResources.loadImage(path, false);
				}
				else if (cache.status(path) == 1)
				{
					// Only entries with status 1 are read: the copy from readCachedImage comes
					// first and the object held by the cache is the fallback; any other status
					// leaves the image null until a later donData.
					this.image = AppResources.readCachedImage(path);
					if (this.image == null)
						this.image = ((Image) cache.get(path));
				}
			}
		}
		else
		{
			try
			{
				// With no usable binding the src attribute is loaded, and any failure leaves no
				// image.
				path = AppResources.getAttribute(this.node, "src");
				this.image = AppResources.loadImage(path, false);
			}
			catch (Exception e)
			{
				this.image = null;
			}
		}
		if (binding != null)
			return true;
		return false;
	}

    public final void move(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
	}

    public final void configure(int viewId, int option, XmlDocument element, boolean shown)
	{
		String flashValue;
		String align;
		this.node = element;
		this.flash = false;
		// Defaults are top and left; the numbers are the Graphics anchor values TOP, LEFT, BOTTOM,
		// VCENTER, RIGHT and HCENTER, and unrecognised values keep the defaults.
		this.valign = 16;
		this.halign = 4;
		flashValue = AppResources.getAttribute(element, "flash");
		if (flashValue != null && flashValue.compareTo("true") == 0)
			this.flash = true;
		align = AppResources.getAttribute(element, "valign");
		if (align != null)
		{
			if (align.compareTo("bottom") == 0)
				this.valign = 32;
			else if (align.compareTo("center") == 0)
				this.valign = 2;
		}
		align = AppResources.getAttribute(element, "halign");
		if (align != null)
		{
			if (align.compareTo("right") == 0)
				this.halign = 8;
			else if (align.compareTo("center") == 0)
				this.halign = 1;
		}
		if (this.loadImage())
			BaseScreen.addListener(this);
	}

    public final void setBounds(int left, int top, int newWidth, int newHeight)
	{
		this.x = left;
		this.y = top;
		this.width = newWidth;
		this.height = newHeight;
	}

    public final void paint(Graphics g)
	{
		int drawX;
		int drawY;
		// Nothing is drawn when no image is loaded or when a flashing image is in its off phase.
		if (this.image != null && (!this.flash || AppResources.blinkOn()))
		{
			AppResources.drawFrame(g, this.x, this.y, this.width, this.height);
			drawX = this.x;
			drawY = this.y;
			// Example: a box at x=10 with width 100 and a 40-pixel image gives drawX = 10 + 50 -
			// 20 = 40 when centred, and 70 when right-aligned.
			if (this.halign == 8)
				drawX = ((this.x + this.width) - this.image.getWidth());
			else if (this.halign == 1)
				drawX = ((this.x + (this.width >> 1)) - (this.image.getWidth() >> 1));
			if (this.valign == 32)
				drawY = ((this.y + this.height) - this.image.getHeight());
			else if (this.valign == 2)
				drawY = (this.y + (this.height >> 1)) - (this.image.getHeight() >> 1);
			// The anchor is always TOP|LEFT, so alignment is done by the offsets above.
			g.drawImage(this.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			AppResources.resetClip(g);
		}
	}

    public final void handleKey(int keyCode, int action)
	{
	}

    public final void keyReleased(int keyCode, int action)
	{
	}

    public final void onPointerPressed(int x, int y)
	{
	}

    public final void onPointerDragged(int x, int y)
	{
	}

    public final void onPointerReleased(int x, int y)
	{
	}

    public final void setActive(boolean active)
	{
	}

    public final void release(boolean force)
	{
		// Drops the image; paint then draws nothing until configure or a matching donData loads it
		// again.
		this.image = null;
	}

    public final void update()
	{
	}

    public final void donData(String key)
	{
		String binding;
		binding = AppResources.getAttribute(this.node, "data-binding");
		// Reloads only when the changed key matches this node's binding.
		if (binding != null && BaseScreen.matchesBinding(binding, key))
			this.loadImage();
	}

    ImageWidget(BaseScreen owner)
	{
		this.image = null;
	}
}
