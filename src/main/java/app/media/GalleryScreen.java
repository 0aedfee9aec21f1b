package app.media;

import app.feed.BaseScreen;
import app.feed.FeedLoader;
import app.feed.ImageCache;
import app.feed.Palette;
import app.core.AppResources;
import app.core.Screen;
import app.xml.XmlDocument;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the GALLERY/ITEM entries as a horizontal strip of icon tiles. Fire downloads the selected
 * item's source, and a comma-separated source plays as a back-and-forth animation. Every Screen
 * call goes to the delegate first and is then handled here. Once a frame is showing, the strip
 * hides after 5 seconds without input.
 */
public final class GalleryScreen implements Palette, Screen, Runnable
{
    private Screen delegate;
    private Image iconBackground;
    private Image[] icons;
    private String[] sources, titles, descriptions;
    private int itemCount, selectedIndex;
    private long lastInputTime;
    private int scrollX = 0, scrollY = 0, visibleCount;
    private int sessionId;
    private boolean[] controls;
    private int loadProgress, partCount, partIndex;
    private Thread loadingThread;
    private Image currentFrame;
    private int[] speeds;
    private long lastSwitchTime;
    private int frameIndex, fadeOffset, loadedFrames;
    private boolean stopRequested, continueRequested, reversing;
    private int descriptionY = 0, descriptionHeight = 0;
    private Screen descriptionForm;
    private long descriptionShownAt;
    private boolean descriptionSliding;

    /**
     * There are three status cases. With nothing loading and the strip shown, the status asks to
     * retrieve. While loading, the text is cleared. With the strip hidden after a load, the
     * overview prompt is shown.
     */
    private void updateStatus()
    {
        if(loadingThread == null && scrollY == 0)
        {
            AppResources.setStatus(AppResources.getString("str.gallery.retrieve"), true);
        }
        else
        {
            if(loadingThread != null)
            {
                AppResources.setStatus("", false);
            }
            else
            {
                AppResources.setStatus(AppResources.getString("str.gallery.overview"), false);
            }
        }
    }

    /**
     * The delegate is loaded lazily and may stay null, so every forwarding call checks it.
     */
    private void ensureDelegate()
    {
        if(delegate == null)
        {
            delegate = AppResources.createView("pharo.design");
        }
    }

    public final void configure(int param1, int param2, XmlDocument param3, boolean param4)
    {
        // Kept so that callbacks and the loading thread can drop their work once
        // AppResources.currentSession() has moved on.
        this.sessionId = param1;
        this.ensureDelegate();

        if(this.delegate != null)
        {
            this.delegate.configure(param1, param2, param3, param4);
        }

        this.descriptionForm = null;
        XmlDocument _gallery_itemVal = null;
        int _num_loop = 1;
        int _curr_loop = 1;
        ImageCache _imgCache = null;
        String _srcImage = null;

        _gallery_itemVal = BaseScreen.getDocument();
        _imgCache = BaseScreen.activeData;
        this.itemCount = 0;
        this.loadingThread = null;
        this.selectedIndex = 0;
        this.scrollX = 0;
        this.icons = null;
        this.sources = null;
        this.titles = null;
        if(_gallery_itemVal != null)
        {
            _num_loop = 1;
            // findNode takes 1-based positions, and the second slot is probed upward until no ITEM
            // is found. With three items, positions 1 to 3 match and 4 fails, giving a count of 3.
            int[] _indexesItem = new int[] {1, _num_loop};
            while(_gallery_itemVal.find("GALLERY/ITEM", _indexesItem) != null)
            {
                ++_indexesItem[1];
            }

            _num_loop = _indexesItem[1] - 1;
            this.itemCount = _num_loop;
            if(this.itemCount > 0)
            {
                this.icons = new Image[this.itemCount];
                this.sources = new String[this.itemCount];
                this.titles = new String[this.itemCount];
                this.descriptions = new String[this.itemCount];
                this.controls = new boolean[this.itemCount];
                this.speeds = new int[this.itemCount];
                _curr_loop = 0;

                while(_curr_loop < this.itemCount)
                {
                    _num_loop = _curr_loop + 1;
                    _indexesItem[1] = _num_loop;
                    XmlDocument _tmpGallery_item = _gallery_itemVal.find("GALLERY/ITEM", _indexesItem);
                    // An item with no icon attribute keeps a null source, title and description, a
                    // false control flag and a speed of 0.
                    _srcImage = AppResources.getAttribute(_tmpGallery_item, "icon");
                    String _speed;
                    if(_srcImage != null)
                    {
                        // A leading slash means a packaged resource. Any other name is looked up
                        // among the named images, then in the feed image cache.
                        if(_srcImage.indexOf("/") == 0)
                        {
                            this.icons[_curr_loop] = AppResources.loadImage(_srcImage, false);
                        }
                        else
                        {
                            this.icons[_curr_loop] = AppResources.readCachedImage(_srcImage);
                            if(this.icons[_curr_loop] == null)
                            {
                                this.icons[_curr_loop] = (Image)_imgCache.get(_srcImage);
                            }
                        }

                        this.sources[_curr_loop] = AppResources.getAttribute(_tmpGallery_item, "src");
                        this.titles[_curr_loop] = AppResources.getAttribute(_tmpGallery_item, "title");
                        this.descriptions[_curr_loop] = AppResources.getAttribute(_tmpGallery_item, "description");
                        this.controls[_curr_loop] = false;
                        _srcImage = AppResources.getAttribute(_tmpGallery_item, "control");
                        // Any value containing "true" turns on frame control for the item.
                        if(_srcImage != null && _srcImage.indexOf("true") > -1)
                        {
                            this.controls[_curr_loop] = true;
                        }

                        _speed = AppResources.getAttribute(_tmpGallery_item, "speed");
                        // Milliseconds between animation frames. Missing, empty or unparsable
                        // values fall back to 200.
                        this.speeds[_curr_loop] = 200;
                        if(_speed != null && _speed.length() > 0)
                        {
                            try
                            {
                                this.speeds[_curr_loop] = Integer.parseInt(_speed);
                            }
                            catch(Exception _ex)
                            {
                                this.speeds[_curr_loop] = 200;
                            }
                        }
                    }

                    ++_curr_loop;
                }
            }
        }

        _srcImage = "/gallery_iconbg.png";
        this.iconBackground = AppResources.loadImage("/gallery_iconbg.png", false);
        if(this.iconBackground != null)
        {
            int _margin = AppResources.getMargin();
            // Number of whole tiles that fit between the margins, e.g. (240 - 2 * 10) / 50 = 4. It
            // is set only when the background image loads.
            this.visibleCount = (AppResources.screenWidth - (_margin << 1)) / this.iconBackground.getWidth();
            _margin = this.iconBackground.getWidth();
        }

        // A new load starts with the first item selected, the strip shown and the idle timer
        // restarted.
        this.scrollY = 0;
        this.lastInputTime = System.currentTimeMillis();
        this.updateStatus();
    }

    public final void setBounds(int param1, int param2, int param3, int param4)
    {
        this.ensureDelegate();
        if(this.delegate != null)
        {
            this.delegate.setBounds(param1, param2, param3, param4);
        }
    }

    public final void handleKey(int param1, int param2)
    {
        if(this.delegate != null)
        {
            this.delegate.handleKey(param1, param2);
        }

        // Action 2 is Canvas.LEFT. The selection moves only while the strip is shown, and any left
        // press shows the strip again.
        if(param2 == 2)
        {
            if(this.scrollY == 0)
            {
                int _curr = 0;

                if(this.selectedIndex > 0)
                {
                    --this.selectedIndex;
                    _curr = this.selectedIndex * this.iconBackground.getWidth();
                    // Scrolls back one tile once the selected tile starts left of the view.
                    if(_curr < this.scrollX)
                    {
                        this.scrollX -= this.iconBackground.getWidth();
                    }
                }
            }

            this.scrollY = 0;
            this.lastInputTime = System.currentTimeMillis();
            this.updateStatus();
        }

        // Action 5 is Canvas.RIGHT. Past the last item the selection wraps to the first and the
        // scroll resets.
        if(param2 == 5)
        {
            if(this.scrollY == 0)
            {
                int _curr = 0;

                if(this.selectedIndex < this.itemCount - 1)
                {
                    ++this.selectedIndex;
                    _curr = this.selectedIndex * this.iconBackground.getWidth();
                    // Scrolls one tile when the selected tile's right edge passes the view. With
                    // 50-pixel tiles on a 240-wide screen, selecting index 4 gives 200 + 50 > 240,
                    // so scrollX becomes 50.
                    if(_curr + this.iconBackground.getWidth() > AppResources.screenWidth + this.scrollX)
                    {
                        this.scrollX += this.iconBackground.getWidth();
                    }
                }
                else
                {
                    this.selectedIndex = 0;
                    this.scrollX = 0;
                }
            }

            this.scrollY = 0;
            this.lastInputTime = System.currentTimeMillis();
            this.updateStatus();
        }

        // Action 1 (Canvas.UP) backdates the idle timer, so the next update starts hiding the
        // strip.
        if(param2 == 1)
        {
            this.lastInputTime = System.currentTimeMillis() - 5000L;
        }

        // Action 6 (Canvas.DOWN) only shows the strip again.
        if(param2 == 6)
        {
            this.scrollY = 0;
            this.lastInputTime = System.currentTimeMillis();
            this.updateStatus();
        }

        // With no items there is nothing to control or load.
        if(this.itemCount == 0)
        {
            return;
        }

        // Fire on a control item with the strip hidden lets the animation run until it next
        // returns to the first frame, where it halts. Returning here keeps fire from showing the
        // strip for these items.
        if(this.controls[this.selectedIndex] && this.scrollY != 0 && param2 == 8)
        {
            this.stopRequested = true;
            this.continueRequested = true;
            return;
        }

        if(param2 == 8 || param1 == AppResources.fireKey)
        {
            if(this.scrollY == 0)
            {
                // Only one loading thread runs at a time; fire while loading is ignored.
                if(this.loadingThread == null)
                {
                    this.stopRequested = false;
                    this.continueRequested = false;
                    this.descriptionForm = null;
                    this.currentFrame = null;
                    this.fadeOffset = 0;
                    this.loadProgress = 0;
                    this.loadingThread = new Thread(this);
                    this.loadingThread.start();
                    this.updateStatus();
                }
            }
            else
            {
                this.scrollY = 0;
                this.lastInputTime = System.currentTimeMillis();
                this.updateStatus();
            }
        }
    }

    public final void onPointerDragged(int param1, int param2)
    {
        if(this.delegate != null)
        {
            this.delegate.onPointerDragged(param1, param2);
        }
    }

    public final void onPointerPressed(int param1, int param2)
    {
        if(this.delegate != null)
        {
            this.delegate.onPointerPressed(param1, param2);
        }
    }

    public final void onPointerReleased(int param1, int param2)
    {
    }

    private void paintItems(Graphics param1)
    {
        int _x = 0;
        // The scroll offsets are undone in reverse order at the end, so later drawing in paint is
        // not shifted.
        param1.translate(-this.scrollX, 0);
        param1.translate(0, this.scrollY);
        int _y = 0;
        int _idx = 0;
        int _width = 0;
        int _height = 0;
        Image _icon = null;

        while(this.icons != null && _idx < this.icons.length)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Tiles sit side by side at their index
            // times the tile width.
            param1.drawImage(this.iconBackground, _x, 0, 20);
            _icon = this.icons[_idx];
            if(_icon != null)
            {
                // Center the icon on its background tile
                _width = this.iconBackground.getWidth();
                _height = _icon.getWidth();
                // Shift binds looser than minus, so this is (tile - icon) / 2; a 32-pixel icon on
                // a 50-pixel tile gets 9.
                int _offsetX = _width - _height >> 1;
                _width = this.iconBackground.getHeight();
                _height = _icon.getHeight();
                int _offsetY = _width - _height >> 1;
                param1.drawImage(_icon, _x + _offsetX, _y + _offsetY, 20);
            }

            if(_idx == this.selectedIndex)
            {
                // -1 sets all colour bits, giving white. Width and height minus one keep the
                // outline inside the tile.
                param1.setColor(-1);
                param1.drawRect(_x, _y, this.iconBackground.getWidth() - 1, this.iconBackground.getHeight() - 1);
            }

            _x += this.iconBackground.getWidth();
            ++_idx;
        }

        param1.translate(0, -this.scrollY);
        param1.translate(this.scrollX, 0);
    }

    public final void paint(Graphics param1)
    {
        if(this.delegate != null)
        {
            this.delegate.paint(param1);
        }

        int _x = AppResources.screenWidth >> 1;
        int _y = AppResources.screenHeight >> 1;
        // While loading, only the percentage is drawn. It is horizontally centred (anchor 17 =
        // HCENTER | TOP) one and a half font heights above the bottom, e.g. 320 - 16 - 8 = 296.
        if(this.loadingThread != null && this.loadProgress >= 0)
        {
            param1.setFont(AppResources.getFont(""));
            param1.setColor(Palette.textColor);
            _y = AppResources.screenHeight - param1.getFont().getHeight();
            _y -= param1.getFont().getHeight() >> 1;
            param1.drawString(this.loadProgress + "%", _x, _y, 17);
        }
        else
        {
            if(this.currentFrame != null)
            {
                // Anchor 3 centres the frame on the screen.
                param1.drawImage(this.currentFrame, _x, _y, 3);
                // Two background bands leave a band 2 * fadeOffset high around the middle. The
                // frame is revealed from the centre outward until fadeOffset reaches half the
                // screen height.
                if(this.fadeOffset < AppResources.screenHeight >> 1)
                {
                    param1.setColor(Palette.backgroundColor);
                    param1.fillRect(0, 0, AppResources.screenWidth, (AppResources.screenHeight >> 1) - this.fadeOffset);
                    param1.fillRect(0, (AppResources.screenHeight >> 1) + this.fadeOffset, AppResources.screenWidth, (AppResources.screenHeight >> 1) - this.fadeOffset);
                }
            }
        }

        this.paintItems(param1);
        if(this.descriptionForm != null)
        {
            param1.setClip(0, 0, AppResources.screenWidth, AppResources.screenHeight);
            param1.setColor(Palette.panelColor);
            // The panel and its label sit at screenHeight plus descriptionY, so a negative
            // descriptionY raises them into view.
            param1.fillRoundRect(0, AppResources.screenHeight + this.descriptionY, AppResources.screenWidth, this.descriptionHeight, 8, 8);
            param1.setColor(Palette.borderColor);
            param1.drawRoundRect(0, AppResources.screenHeight + this.descriptionY, AppResources.screenWidth, this.descriptionHeight, 8, 8);
            param1.translate(0, this.descriptionY);
            this.descriptionForm.paint(param1);
            param1.translate(0, -this.descriptionY);
        }
    }

    public final void setActive(boolean param1)
    {
        if(this.delegate != null)
        {
            this.delegate.setActive(param1);
        }
    }

    public final void update()
    {
        if(this.delegate != null)
        {
            this.delegate.update();
        }

        // After 5 seconds without input, the strip slides up 4 pixels per update, but only while a
        // frame is shown; otherwise it stays visible.
        if(this.lastInputTime + 5000L < System.currentTimeMillis())
        {
            if(this.currentFrame == null)
            {
                this.scrollY = 0;
            }
            else
            {
                this.scrollY -= 4;
                // Stops once the strip is fully above the top; with a 50-pixel tile, that is at
                // -60.
                if(this.scrollY <= -(this.iconBackground.getHeight() + 10))
                {
                    this.scrollY = -(this.iconBackground.getHeight() + 10);
                }
            }

            this.updateStatus();
        }

        if(this.descriptionForm != null)
        {
            this.descriptionForm.update();
            // Slides up 5 pixels per update until descriptionY passes -descriptionHeight, then
            // starts the 5-second display timer.
            if(this.descriptionSliding)
            {
                this.descriptionY -= 5;
                if(this.descriptionY < -this.descriptionHeight)
                {
                    this.descriptionSliding = false;
                    this.descriptionShownAt = System.currentTimeMillis();
                }
            }
            else
            {
                if(this.descriptionShownAt + 5000L < System.currentTimeMillis())
                {
                    this.descriptionY += 3;
                    // After the display time it slides down 3 pixels per update and is dropped
                    // once descriptionY exceeds the screen height.
                    if(this.descriptionY > AppResources.screenHeight)
                    {
                        this.descriptionForm = null;
                    }
                }
            }
        }

        if(this.currentFrame != null && this.fadeOffset < AppResources.screenHeight >> 1)
        {
            // Advances the centre-out reveal drawn in paint.
            this.fadeOffset += 10;
        }

        // Step back and forth through the cached animation frames
        if(this.loadingThread == null && this.loadedFrames > 1 && this.lastSwitchTime + this.speeds[this.selectedIndex] < System.currentTimeMillis())
        {
            // Frames step down to 0, then up to the last loaded frame, and back again. Once
            // stopRequested is set, each continueRequested gives one pass that ends at frame 0.
            if(!this.stopRequested || this.continueRequested)
            {
                if(this.reversing)
                {
                    ++this.frameIndex;
                    if(this.frameIndex >= this.loadedFrames)
                    {
                        this.frameIndex = this.loadedFrames - 1;
                        this.reversing = false;
                    }
                }
                else
                {
                    --this.frameIndex;
                    if(this.frameIndex < 0)
                    {
                        this.frameIndex = 0;
                        this.continueRequested = false;
                        this.reversing = true;
                    }
                }

                // Cache records are 1-based. Record 1 holds the first frame saved by run, and
                // later frames are appended after it.
                byte[] _imgFrameData = AppResources.loadCache("gallery_cache", this.frameIndex + 1);
                this.currentFrame = Image.createImage(_imgFrameData, 0, _imgFrameData.length);
                this.lastSwitchTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Ignored once another session is active. param1 is the percentage of the current part.
     */
    public final void onProgress(int param1)
    {
        if(this.sessionId != AppResources.currentSession())
        {
            return;
        }

        // Overall percent from the part percent. With 3 parts, 50% of part 2 gives 50 / 3 + 100 /
        // 3 * 1 = 16 + 33 = 49. Integer division can leave the total short of 100.
        this.loadProgress = param1 / this.partCount + 100 / this.partCount * (this.partIndex - 1);
        if(this.partIndex >= this.partCount && param1 >= 100)
        {
            // Clearing the thread ends the progress display and lets update start the animation.
            this.loadingThread = null;
            if(this.descriptions[this.selectedIndex] != null)
            {
                String _titlesIdx;

                this.descriptionShownAt = System.currentTimeMillis();
                this.descriptionSliding = true;
                this.descriptionY = 0;
                _titlesIdx = this.descriptions[this.selectedIndex];
                // An empty description leaves no panel to show.
                if(_titlesIdx.length() > 0)
                {
                    this.descriptionHeight = AppResources.getFont("").getHeight() + 8;
                    this.descriptionForm = BaseScreen.createLabel(_titlesIdx, 2, AppResources.screenHeight + 1, AppResources.screenWidth - 4, this.descriptionHeight, true, false, "", Palette.labelColor, "center", "center");
                }
            }
            else
            {
                this.descriptionForm = null;
            }

            this.updateStatus();
        }
        else
        {
            // A finished part that is not the last moves on to the next one.
            if(param1 >= 100)
            {
                ++this.partIndex;
            }
        }
    }

    /**
     * Clears the loading state, for the current session only.
     */
    public final void onError(int param1)
    {
        if(this.sessionId != AppResources.currentSession())
        {
            return;
        }

        this.loadingThread = null;
        this.updateStatus();
    }

    /**
     * Runs on the loading thread started by handleKey. A null or empty source, or any failed part,
     * ends with the broken-image placeholder.
     */
    public final void run()
    {
        this.loadedFrames = 0;
        this.frameIndex = 0;
        String _type = null;
        byte[] _data = null;

        _type = this.sources[this.selectedIndex];
        if(_type != null)
        {
            String[] _passedPartsarray = new String[1];
            if(_type.length() <= 0)
            {
                _type = null;
            }
            else
            {
                // A comma-separated source holds several frames; the first is shown, all are cached
                if(_type.indexOf(",") > -1)
                {
                    _passedPartsarray = AppResources.split(_type, ',');
                }
                else
                {
                    _passedPartsarray[0] = _type;
                }

                this.loadProgress = 0;
                this.partIndex = 1;
                int _idx = 0;
                this.partCount = _passedPartsarray.length;
                _idx = 0;

                while(_idx < _passedPartsarray.length)
                {
                    try
                    {
                        // Stops downloading once another session is active; the placeholder is
                        // then skipped as well.
                        if(this.sessionId != AppResources.currentSession())
                        {
                            break;
                        }

                        _data = FeedLoader.downloadBytes(_passedPartsarray[_idx], this);
                        if(_data == null)
                        {
                            _type = null;
                            break;
                        }

                        // Backdating the idle timer lets the strip hide as soon as a frame
                        // appears.
                        this.lastInputTime = System.currentTimeMillis() - 5000L;
                        if(_idx == 0)
                        {
                            this.loadedFrames = 1;
                            this.frameIndex = 0;
                            this.currentFrame = Image.createImage(_data, 0, _data.length);
                            // A single-part source is shown but never cached, so loadedFrames
                            // stays 1 and no animation runs.
                            if(_passedPartsarray.length > 1)
                            {
                                AppResources.saveCache("gallery_cache", _data);
                            }
                        }
                        else
                        {
                            ++this.loadedFrames;
                            // Later parts go only to the cache; update shows them once loading
                            // ends.
                            AppResources.appendCache("gallery_cache", _data, true);
                        }
                    }
                    catch(Exception _ex)
                    {
                        _type = null;
                        break;
                    }

                    ++_idx;
                }
            }
        }

        // The placeholder is shown only if the session is still current.
        if(_type == null && this.sessionId == AppResources.currentSession())
        {
            this.loadedFrames = 0;
            this.frameIndex = 0;
            this.lastInputTime = System.currentTimeMillis();
            String _strNoImgUrl = "/gallery_broken.png";
            this.currentFrame = AppResources.loadImage("/gallery_broken.png", false);
            this.loadingThread = null;
            this.updateStatus();
        }
    }
}
