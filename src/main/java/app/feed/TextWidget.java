/*
 * Renders text in a box, either as one unwrapped line that scrolls sideways or as wrapped lines
 * that scroll vertically; scrolling can be off, automatic or driven by the up and down keys.
 * configure reads the attributes and loads the text, and bound nodes register with BaseScreen and
 * reload on donData. paint draws the visible lines and records atStart and atEnd, which update
 * reads on the next tick to decide whether to move, so paint and update must alternate for
 * scrolling to stop at the ends. handleKey and keyReleased only set flags that update consumes.
 */
package app.feed;

import app.xml.XmlDocument;
import app.core.AppResources;
import app.core.Screen;
import app.core.TextWrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextWidget implements Widget, Screen
{
    private XmlDocument node;
    private int x;
    private int y;
    private int width;
    private int height;
    private String[] lines;
    private Font font;
    private int color;
    /**
     * 1 means vertical wrapped lines, 2 means a single horizontal line.
     */
    private int scrollDirection;
    /**
     * 0 is no scrolling, 1 is automatic, 2 is manual with arrows.
     */
    private int scrollMode;
    private int lineSpacing;
    private boolean arrowsInside;
    private int autoScrollState;
    private int scrollSpeed;
    private long stateTime;
    private int valign;
    private int halign;
    /**
     * Pixel extent of the content: the width of the single line when horizontal, otherwise the
     * line count times the line height plus spacing.
     */
    private int contentSize;
    private boolean shadow;
    /**
     * Pixels the content is shifted left or up; update keeps it at zero or above.
     */
    private int scrollOffset;
    /**
     * Set by paint: atEnd once the last line has been drawn, atStart while scrollOffset is zero.
     */
    private boolean atEnd;
    private boolean atStart;
    /**
     * Key state from handleKey, held until update runs after a key release.
     */
    private boolean scrollUp;
    private boolean scrollDown;
    private boolean released;

    /**
     * Text comes from the binding first, then the src resource, then the node's own text. A result
     * of null or empty becomes a single empty line, so lines is never empty. Resetting
     * scrollOffset, stateTime and the auto-scroll state restarts auto-scroll with its initial pause.
     */
    private boolean loadText()
	{
		String binding;
		byte[] bytes;
		String text;
		binding = AppResources.getAttribute(this.node, "data-binding");
		text = "";
		if (binding != null)
			text = BaseScreen.resolve(binding);
		if (text.length() == 0)
		{
			text = AppResources.getAttribute(this.node, "src");
			if (text != null && text.length() > 0)
			{
				if ((bytes = AppResources.readBytes(text)) != null)
					text = new String(bytes);
			}
			else
				text = AppResources.getText(this.node);
		}
		if (text != null && text.length() > 0)
		{
			// Wrapping uses the width at this moment, so a later setBounds does not rewrap until
			// the text is loaded again.
			if (this.scrollDirection != 2)
				this.lines = TextWrapper.wrap(text, this.width, this.font);
			else
			{
				this.lines = new String[1];
				this.lines[0] = text;
			}
		}
		else
		{
			this.lines = new String[1];
			this.lines[0] = "";
		}
		// Example: 3 lines with font height 12 and spacing 2 give a contentSize of 42.
		if (this.scrollDirection == 2)
			this.contentSize = this.font.stringWidth(this.lines[0]);
		else
			this.contentSize = (this.lines.length * (this.font.getHeight() + this.lineSpacing));
		this.stateTime = System.currentTimeMillis();
		this.scrollOffset = 0;
		this.autoScrollState = 0;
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
		String direction;
		String mode;
		String hAlign;
		String vAlign;
		String spacing;
		String arrowPos;
		String value;
		this.node = element;
		// Settings are reset before the node is read, so reconfiguring with fewer attributes falls
		// back to defaults; color is not reset and keeps its last value.
		this.scrollDirection = 1;
		this.scrollMode = 0;
		this.lineSpacing = 0;
		this.arrowsInside = true;
		this.autoScrollState = 0;
		this.halign = 4;
		this.valign = 16;
		this.font = AppResources.getFont("");
		value = AppResources.getAttribute(element, "font");
		if (value != null)
			this.font = AppResources.getFont(value);
		direction = AppResources.getAttribute(element, "scroll-direction");
		if (direction != null)
		{
			if (direction.compareTo("vertical") == 0)
				this.scrollDirection = 1;
			else if (direction.compareTo("horizontal") == 0)
				this.scrollDirection = 2;
		}
		mode = AppResources.getAttribute(element, "scroll-mode");
		if (mode != null)
		{
			if (mode.compareTo("auto") == 0)
				this.scrollMode = 1;
			else if (mode.compareTo("manual") == 0)
				this.scrollMode = 2;
		}
		hAlign = AppResources.getAttribute(element, "halign");
		if (hAlign != null)
		{
			if (hAlign.compareTo("right") == 0)
				this.halign = 8;
			else if (hAlign.compareTo("center") == 0)
				this.halign = 1;
		}
		vAlign = AppResources.getAttribute(element, "valign");
		if (vAlign != null)
		{
			if (vAlign.compareTo("bottom") == 0)
				this.valign = 32;
			else if (vAlign.compareTo("center") == 0)
				this.valign = 2;
		}
		spacing = AppResources.getAttribute(element, "line-spacing");
		if (spacing != null)
		{
			try
			{
				// A value that is not a number leaves the spacing at 0.
				this.lineSpacing = Integer.parseInt(spacing);
			}
			catch (Exception e)
			{
			}
		}
		arrowPos = AppResources.getAttribute(element, "arrow-pos");
		if (arrowPos != null && arrowPos.compareTo("outside") == 0)
			this.arrowsInside = false;
		// Step per tick in pixels: 10 for manual scrolling and 2 otherwise, unless scroll-speed
		// gives one.
		if (this.scrollMode == 2)
			this.scrollSpeed = 10;
		else
			this.scrollSpeed = 2;
		value = AppResources.getAttribute(element, "scroll-speed");
		if (value != null)
		{
			try
			{
				this.scrollSpeed = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		value = AppResources.getAttribute(element, "color");
		if (value != null)
		{
			try
			{
				// Parsed as a decimal RGB integer, e.g. "16711680" for red; text that does not
				// parse keeps the previous color, which starts as white from the constructor.
				this.color = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		value = AppResources.getAttribute(element, "style");
		this.shadow = false;
		// Any style containing "shadow" adds a black copy drawn one pixel down and right under
		// each line.
		if (value != null && value.indexOf("shadow") > -1)
			this.shadow = true;
		if (this.loadText())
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
		int top;
		int bottom;
		int drawX;
		int drawY;
		int arrowHeight;
		int anchor;
		int first;
		int line;
		int savedColor;
		int arrowY;
		AppResources.drawFrame(g, this.x, this.y, this.width, this.height);
		g.setColor(this.color);
		g.setFont(this.font);
		if (this.scrollDirection == 2)
		{
			// The line slides left by scrollOffset; centring and right alignment apply only while
			// the text is narrower than the box.
			drawX = (this.x - this.scrollOffset);
			drawY = this.y;
			if (this.halign == 1)
			{
				if (this.contentSize < this.width)
					drawX += (this.width - this.contentSize) / 2;
			}
			else if (this.halign == 8)
			{
				if (this.contentSize < this.width)
					drawX += this.width - this.contentSize;
			}
			// The single line is placed using the font height, e.g. a box 40 high with a 12-pixel
			// font gives an offset of 14 when centred.
			if (this.valign == 2)
				drawY += this.height / 2 - this.font.getHeight() / 2;
			else if (this.valign == 32)
				drawY += this.height - this.font.getHeight();
			g.drawString(this.lines[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			this.atEnd = false;
			this.atStart = this.scrollOffset == 0;
			top = this.y;
			bottom = top + this.height;
			arrowHeight = AppResources.arrowHeight();
			// manual scrolling keeps room for the arrows inside the box
			if (this.arrowsInside && this.scrollMode == 2)
			{
				top += arrowHeight + 2;
				bottom -= arrowHeight + 2;
			}
			AppResources.drawFrame(g, this.x, top, this.width, bottom - top);
			first = 0;
			if (this.scrollMode == 2)
			{
				first = this.scrollOffset / (this.font.getHeight() + this.lineSpacing) - 1;
				if (first < 0)
					first = 0;
				// Skipped lines still take their place.
				top += first * (this.font.getHeight() + this.lineSpacing);
			}
			// Drawing stops at the first line whose bottom, after the offset, would reach the
			// lower edge, so no line is drawn cut off at the bottom.
			for (line = first; line < this.lines.length && (top + this.font.getHeight()) - this.scrollOffset < bottom; top += this.font.getHeight() + this.lineSpacing,line++)
			{
				drawX = this.x;
				drawY = top - this.scrollOffset;
				// The horizontal anchor follows halign, while the vertical anchor is always TOP;
				// valign instead shifts every line by the spare height, e.g. a box of 100 with
				// content of 42 adds 29 when centred.
				if (this.halign == 1)
				{
					anchor = 1;
					drawX += this.width / 2;
				}
				else if (this.halign == 8)
				{
					anchor = 8;
					drawX += this.width;
				}
				else
					anchor = 4;
				if (this.valign == 2)
				{
					anchor |= 16;
					if (this.contentSize < this.height)
						drawY += (this.height - this.contentSize) / 2;
				}
				else if (this.valign == 32)
				{
					anchor |= 16;
					if (this.contentSize < this.height)
						drawY += this.height - this.contentSize;
				}
				else
					anchor |= 16;
				if (this.lines[line] != null)
				{
					if (this.shadow)
					{
						savedColor = g.getColor();
						g.setColor(0);
						g.drawString(this.lines[line], drawX + 1, drawY + 1, anchor);
						g.setColor(savedColor);
					}
					g.drawString(this.lines[line], drawX, drawY, anchor);
				}
				// atEnd becomes true only when the last line fits, which stops both manual and
				// automatic scrolling in update.
				if (line == this.lines.length - 1)
					this.atEnd = true;
			}
			if (this.scrollMode == 2)
			{
				// The clip is widened to the whole screen so arrows drawn outside the box stay
				// visible.
				g.setClip(0, 0, AppResources.screenWidth, AppResources.screenHeight);
				if (this.arrowsInside)
					arrowY = this.y;
				else
					arrowY = this.y - arrowHeight - 1;
				// Each arrow blinks and shows only while there is more text in its direction.
				if (!this.atStart && AppResources.blinkOn())
					AppResources.drawArrowUp(g, this.x + this.width / 2, arrowY, Graphics.TOP | Graphics.HCENTER);
				if (this.arrowsInside)
					arrowY = (this.y + this.height);
				else
					arrowY = (this.y + this.height + arrowHeight + 1);
				if (!this.atEnd && AppResources.blinkOn())
					AppResources.drawArrowDown(g, this.x + this.width / 2, arrowY, Graphics.BOTTOM | Graphics.HCENTER);
			}
			AppResources.resetClip(g);
		}
		AppResources.resetClip(g);
	}

    public final void handleKey(int keyCode, int action)
	{
		this.released = false;
		// Any other action clears both directions, and released is reset so that a held key keeps
		// scrolling on every tick.
		this.scrollDown = (action == Canvas.DOWN);
		this.scrollUp = (action == Canvas.UP);
	}

    public final void keyReleased(int keyCode, int action)
	{
		// update clears the direction flags at the end of its next tick, so a press and release
		// between ticks still scrolls one step.
		this.released = true;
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
		// Sets the step back to the constructor's -1; configure sets it again.
		this.scrollSpeed = -1;
	}

    // auto scrolling: 0 waits, 1 scrolls forward, 2 waits at the end, 3 scrolls back
    public final void update()
	{
		int step;
		int textWidth;
		if (this.scrollDirection == 2)
		{
			if (this.scrollMode == 1)
			{
				if (this.autoScrollState == 0)
				{
					// Both pauses last until more than 1500 ms have passed since stateTime.
					if (this.stateTime + 1500 < System.currentTimeMillis())
						this.autoScrollState = 1;
				}
				else if (this.autoScrollState == 1)
				{
					// Scrolls only when the text is wider than the box; e.g. text 300 wide in a
					// box of 100 at step 2 stops once the offset passes 200, at 202.
					textWidth = this.font.stringWidth(this.lines[0]);
					if (textWidth > this.width)
					{
						this.scrollOffset += this.scrollSpeed;
						if (this.scrollOffset > textWidth - this.width)
						{
							this.autoScrollState = 2;
							this.stateTime = System.currentTimeMillis();
						}
					}
				}
				else if (this.autoScrollState == 2)
				{
					if (this.stateTime + 1500 < System.currentTimeMillis())
						this.autoScrollState = 3;
				}
				else if (this.autoScrollState == 3 && this.scrollOffset > 0)
				{
					textWidth = this.font.stringWidth(this.lines[0]);
					// The return step grows with the text: 300 over a box of 100 gives 30 pixels
					// per tick, while text narrower than the box gives 0, which becomes 5.
					step = ((textWidth / this.width) * 10);
					if (step <= 0)
						step = 5;
					this.scrollOffset -= step;
					if (this.scrollOffset <= 0)
					{
						this.scrollOffset = 0;
						this.autoScrollState = 0;
						this.stateTime = System.currentTimeMillis();
					}
				}
			}
		}
		else if (this.scrollMode == 2)
		{
			// Movement depends on atStart and atEnd from the last paint, and upward movement is
			// clamped at zero.
			if (this.scrollDown && !this.atEnd)
				this.scrollOffset += this.scrollSpeed;
			if (this.scrollUp && !this.atStart)
			{
				this.scrollOffset -= this.scrollSpeed;
				if (this.scrollOffset < 0)
					this.scrollOffset = 0;
			}
		}
		else if (this.scrollMode == 1)
			if (this.autoScrollState == 0)
			{
				if (this.stateTime + 1500 < System.currentTimeMillis())
					this.autoScrollState = 1;
			}
			else if (this.autoScrollState == 1)
			{
				// Vertical auto mode keeps moving until paint reports that the last line was
				// drawn, then pauses.
				if (!this.atEnd)
					this.scrollOffset += this.scrollSpeed;
				else
				{
					this.autoScrollState = 2;
					this.stateTime = System.currentTimeMillis();
				}
			}
			else if (this.autoScrollState == 2)
			{
				if (this.stateTime + 1500 < System.currentTimeMillis())
					this.autoScrollState = 3;
			}
			else if (this.autoScrollState == 3 && this.scrollOffset > 0)
			{
				// Return step example: 10 lines of 14 pixels in a 50-pixel box give 140 / 50 = 2,
				// so 20 pixels per tick.
				step = (((this.lines.length * (this.font.getHeight() + this.lineSpacing)) / this.height) * 10);
				if (step <= 0)
					step = 5;
				this.scrollOffset -= step;
				if (this.scrollOffset <= 0)
				{
					this.scrollOffset = 0;
					this.autoScrollState = 0;
					this.stateTime = System.currentTimeMillis();
				}
			}
		// The flags are cleared only after this tick's move has used them.
		if (this.released)
		{
			this.scrollUp = false;
			this.scrollDown = false;
		}
	}

    public final void donData(String key)
	{
		String binding;
		binding = AppResources.getAttribute(this.node, "data-binding");
		// A matching reload also restarts scrolling from the top.
		if (binding != null && BaseScreen.matchesBinding(binding, key))
			this.loadText();
	}

    TextWidget(BaseScreen owner)
	{
		this.node = null;
		this.lines = null;
		this.font = null;
		// The default color is white (0xFFFFFF); configure replaces it only when the color
		// attribute parses.
		this.color = 16777215;
		this.scrollDirection = 1;
		this.scrollMode = 0;
		this.lineSpacing = 0;
		this.arrowsInside = true;
		this.autoScrollState = 0;
		this.scrollSpeed = -1;
		this.stateTime = 0L;
		this.scrollOffset = 0;
		this.atEnd = false;
		this.atStart = true;
		this.scrollUp = false;
		this.scrollDown = false;
		this.released = false;
	}
}
