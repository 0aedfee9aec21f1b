/*
 * Collects up to 14 digits on an on-screen keypad and then sends a configured message text to them
 * through AppResources.sendMessage. The screen moves through four states. STATE_COMMIT shows an
 * optional confirmation text. STATE_INPUT shows the keypad. Choosing Done enters STATE_SEND, where
 * update waits a countdown before sending. STATE_SENT shows success or failure and schedules the
 * next view after a configured delay. The keypad has two digit rows plus full-width Backspace and
 * Done rows; cursorRow and cursorCol select a cell, and fire applies it. textView holds whichever
 * label the current state shows, and both paint and update use it.
 */
package app.media;

import app.feed.BaseScreen;
import app.core.AppResources;
import app.core.Screen;
import app.xml.XmlDocument;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInputScreen implements Screen
{
    /**
     * Key labels, by row and column
     */
    private String[][] keys = new String[][]
    {
        {
            "0", "1", "2", "3", "4"
        },
        {
            "5", "6", "7", "8", "9"
        }
    };

    /**
     * Size of a cell
     */
    private static int cellSize = 18;

    /**
     * Gap between cells
     */
    private static int cellGap = 2;
    
    /**
     * Digits entered as destination
     */
    private String text;

    /**
     * Entered digits padded for display
     */
    private String viewText;

    /**
     * Screen to display
     */
    private Screen textView;

    /**
     * Indicates if message was sent
     */
    private boolean sent = false;

    /**
     * Indicates if sending is started
     */
    private boolean sending = false;

    /**
     * Timeout before send
     */
    private int countdown = 10;
    /**
     * State showing number commit message
     */
    private final static int STATE_COMMIT = 1;
    /**
     * State showing key input grid.
     */
    private final static int STATE_INPUT = 2;

    /**
     * Entered when Done is chosen. update then counts down before sending.
     */
    private final static int STATE_SEND = 3;

    /**
     * Entered after sendMessage returns, with its result kept in sent.
     */
    private final static int STATE_SENT = 4;

    private int state;
    /**
     * Message text to send
     */
    private String msg;
    /**
     * Text shown before input is displayed.
     */
    private String confirm;

    /**
     * String shown while sending text message
     */
    private String sendmsg;

    /**
     * String shown when sending message succeeded
     */
    private String sentsuccesmsg;

    /**
     * String shown when sending message failed
     */
    private String sentfailedmsg;
    
    /**
     * Font to use.
     */
    private String fontName;

    /**
     * Delay used for the done view.
     */
    private int viewDelay;
    
    /**
     * Color to paint background.
     */
    private int tafBgColor;
    
    /**
     * Color of the font.
     */
    private int tafFontColor;
    
    /**
     * Color of the selection box.
     */
    private int tafSelColor;

    public TextInputScreen()
    {}

    /**
     * Keys are handled only in the commit and input states; in the send and sent states every key
     * is ignored.
     */
    public final void handleKey(int keyCode, int action)
    {
        System.out.println("CELLW: " + cellSize);
        if(state == STATE_COMMIT)
        {
            if(keyCode == AppResources.fireKey || action == Canvas.FIRE)
            {
                state = STATE_INPUT;
                updateState();
            }
        }
        else if(state == STATE_INPUT)
        {
            boolean handled = false;
            
            // A digit key moves the cursor to that digit's cell and then re-enters handleKey as a
            // fire press, so the digit is entered at once. For example, KEY_NUM7 selects row 1,
            // column 2, which is keys[1][2], "7".
            switch(keyCode)
            {
                case Canvas.KEY_NUM0:
                    cursorCol = 0;
                    cursorRow = 0;
                    handled = true; 
                    break;
                case Canvas.KEY_NUM1:
                    cursorCol = 1;
                    cursorRow = 0;
                    handled = true;
                    break;
                case Canvas.KEY_NUM2:
                    cursorCol = 2;
                    cursorRow = 0;
                    handled = true;
                    break;
                case Canvas.KEY_NUM3:
                    cursorCol = 3;
                    cursorRow = 0;
                    handled = true;
                    break;
                case Canvas.KEY_NUM4:
                    cursorCol = 4;
                    cursorRow = 0;
                    handled = true;
                    break;
                case Canvas.KEY_NUM5:
                    cursorCol = 0;
                    cursorRow = 1;
                    handled = true;
                    break;
                case Canvas.KEY_NUM6:
                    cursorCol = 1;
                    cursorRow = 1;
                    handled = true;
                    break;
                case Canvas.KEY_NUM7:
                    cursorCol = 2;
                    cursorRow = 1;
                    handled = true;
                    break;
                case Canvas.KEY_NUM8:
                    cursorCol = 3;
                    cursorRow = 1;
                    handled = true;
                    break;
                case Canvas.KEY_NUM9:
                    cursorCol = 4;
                    cursorRow = 1;
                    handled = true;
                    break;
            }
            
            if(handled)
            {
                handleKey(AppResources.fireKey, Canvas.FIRE);
            }

            // Arrows wrap around: columns run 0 to 4 and rows 0 to 3. On rows 2 and 3, cursorCol
            // is kept but the whole bar is highlighted.
            if(!handled)
            {
                if(action == Canvas.LEFT)
                {
                    cursorCol--;

                    if(cursorCol < 0)
                    {
                        cursorCol = 4;
                        return;
                    }
                }
                else if(action == Canvas.RIGHT)
                {
                    cursorCol++;

                    if(cursorCol >= 5)
                    {
                        cursorCol = 0;
                        return;
                    }
                }
                else if(action == Canvas.UP)
                {
                    cursorRow--;

                    if(cursorRow < 0)
                    {
                        cursorRow = 3;
                        return;
                    }
                }
                else if(action == Canvas.DOWN)
                {
                    cursorRow++;

                    if(cursorRow >= 4)
                    {
                        cursorRow = 0;
                        return;
                    }
                }
                else if(keyCode == AppResources.fireKey || action == Canvas.FIRE)
                {

                    if(cursorRow == 2)
                    {
                        // Backspace on empty text leaves it unchanged.
                        if(text.length() > 0)
                        {
                            text = text.substring(0, text.length() - 1);
                        }
                    }
                    else if(cursorRow == 3)
                    {
                        // Replaces the entry label with the sending text and returns before
                        // updateDisplayText, so that text stays on screen during the countdown.
                        textView = BaseScreen.createLabel(sendmsg, 0, 0, AppResources.screenWidth, AppResources.screenHeight, false, true, "", tafFontColor, "center", "center");
                        AppResources.setInputVisible(false);
                        state = STATE_SEND;
                        return;
                    }
                    else
                    {
                        // The 14-digit limit matches the padded width built in updateDisplayText;
                        // extra digits are dropped.
                        if (text.length() < 14)
                            text += keys[cursorRow][cursorCol];
                    }
                    updateDisplayText();
                }
            }
        }
    }

    public final void paint(Graphics g)
    {
        // paint background
        g.setColor(tafBgColor);
        g.fillRect(0, 0, AppResources.screenWidth, AppResources.screenHeight);
        // paint text
        Font tafFont = AppResources.getFont(fontName);
        g.setFont(tafFont);
        if(textView != null)
        {
           // In the input state, the entry label is drawn whenever digits exist, and while empty
           // only if canInput allows it. In every other state, the current label is always drawn.
           if(state != STATE_INPUT || (text.length() == 0 && AppResources.canInput()) ||
                    (text.length() > 0)
           )
           {
              textView.paint(g);
           }
        }
        // paint numpad
        int cellWidth, cellSpacing, numpadWidth, numpadHeight;
        int numpadTop, numpadLeft;
        if(state == STATE_INPUT)
        {
            g.setClip(0, 0, AppResources.screenWidth, AppResources.screenHeight);
                    g.setFont(tafFont);

            cellWidth =  cellSize;
            cellSpacing = cellGap;
            // The grid is 5 columns by 4 rows of cell plus gap; for example, an 18-pixel cell with
            // a 2-pixel gap gives a 100 by 80 grid.
            numpadWidth = 5 * (cellWidth + cellSpacing);
            numpadHeight = 4 * (cellWidth + cellSpacing);

            // align numpad 
            numpadLeft = (AppResources.screenWidth - numpadWidth) / 2;
            // Centred on screen, then pushed down by half a font height.
            numpadTop = (AppResources.screenHeight - numpadHeight) / 2;
            numpadTop += tafFont.getHeight() / 2;

            g.setColor(tafFontColor);

            for(int y = 0; y < 4; y++)
            {
                for(int x = 0; x < 5; x++)
                {
                    // Determine current cell position
                    int xPos = numpadLeft + (x * (cellWidth + cellSpacing));
                    int yPos = numpadTop + (y * (cellWidth + cellSpacing));
                    /**
                     * Backspace row
                     */
                    if(y == 2)
                    {
                        // Each bar is drawn once, at column 0, spanning the full grid width minus
                        // the trailing gap; the other columns of that row draw nothing.
                        if(x == 0)
                        {
                            /**
                             * Draw box
                             */
                            g.drawRect(xPos, yPos, numpadWidth - cellSpacing, cellWidth);
                            /**
                             * Draw backspace
                             */
                            drawCentered(g, AppResources.getString("taf.backspace"), AppResources.screenWidth >> 1, yPos + (cellWidth >> 1));
                        }
                    }
                    /**
                     * Done
                     */
                    else if(y == 3)
                    {
                        if(x == 0)
                        {
                            /**
                             * Draw box
                             */
                            g.drawRect(xPos, yPos, numpadWidth - cellSpacing, cellWidth);
                            /**
                             * Draw 'Done'
                             */
                            drawCentered(g, AppResources.getString("taf.done"), AppResources.screenWidth >> 1, yPos + (cellWidth >> 1));
                        }
                    }
                    /**
                     * Normal key
                     */
                    else
                    {
                        /**
                         * Draw box for key
                         */
                        g.drawRect(xPos, yPos, cellWidth, cellWidth);
                        /**
                         * Draw key
                         */
                        drawCentered(g, keys[y][x], xPos + (cellWidth >> 1), yPos + (cellWidth >> 1));
                    }
                }
            }
            // Current cursor position
            int curx = numpadLeft + cursorCol * (cellWidth + cellSpacing);
            // Cursor cell origin uses the same stride as the grid, so the highlight lines up with
            // the cell drawn above.
            int cury = numpadTop + cursorRow * (cellWidth + cellSpacing);

            if(cursorRow != 2 && cursorRow != 3)
            {
                /**
                 * Erase shadow
                 */
                g.setColor(tafBgColor);
                g.fillRect(curx + 2, cury + 2, cellWidth + 2, cellWidth + 2);

                /**
                 * Set selection color
                 */
                g.setColor(tafSelColor);

                // The highlight extends one pixel beyond the cell on each side and redraws the key
                // label over it.
                g.fillRect(curx - 1, cury - 1, cellWidth + 2, cellWidth + 2);
                g.setColor(tafFontColor);
                g.drawRect(curx - 1, cury - 1, cellWidth + 2, cellWidth + 2);
                drawCentered(g, keys[cursorRow][cursorCol], curx + (cellWidth >> 1) + 1, cury + (cellWidth >> 1));
            }
            else
            {
                // Bar rows highlight the full width from the grid's left edge, whatever cursorCol
                // holds.
                curx = numpadLeft;
                /**
                 * Erase shadow
                 */
                g.setColor(tafBgColor);
                g.fillRect(curx + 2, cury + 2, numpadWidth - cellSpacing + 2, cellWidth + 2);
                /**
                 * Set selection color
                 */
                g.setColor(tafSelColor);
                
                g.fillRect(curx - 1, cury - 1, numpadWidth - cellSpacing + 2, cellWidth + 2);
                g.setColor(tafFontColor);
                g.drawRect(curx - 1, cury - 1, numpadWidth - cellSpacing + 2, cellWidth + 2);
                if(cursorRow == 2)
                {
                    /**
                     * Display backspace when over key
                     */
                    drawCentered(g, AppResources.getString("taf.backspace"), AppResources.screenWidth >> 1, cury + (cellWidth >> 1));
                }
                else
                {
                    /**
                     * Display done when over key
                     */
                    drawCentered(g, AppResources.getString("taf.done"), AppResources.screenWidth >> 1, cury + (cellWidth >> 1));
                }
            }

        }

        g.setClip(0, 0, AppResources.screenWidth, AppResources.screenHeight);
    }

    /**
     * Subtracts half the string width and half the font height, then draws from the top-left, so
     * (x, y) becomes the centre of the text.
     */
    private void drawCentered(Graphics g, String s, int x, int y)
    {
        g.setColor(tafFontColor);
        g.drawString(s, x - (g.getFont().stringWidth(s) / 2), y - (g.getFont().getHeight() / 2) , Graphics.TOP | Graphics.LEFT);
    }

    public final void configure(int sessionId, int baseSessionId, XmlDocument content, boolean active)
    {
        msg = AppResources.getString("taf.message");
        /**
         * Try to load taf resource
         */
        if(msg == null || msg.length() == 0)
        {
            // When the message key is empty, the properties file is loaded and all keys are read
            // again below.
            AppResources.loadProps("/taf.prop");
        }
        
        msg = AppResources.getString("taf.message");
        confirm = AppResources.getString("taf.confirm");
        sendmsg = AppResources.getString("taf.sending");
        sentsuccesmsg = AppResources.getString("taf.succes");
        sentfailedmsg = AppResources.getString("taf.failed");
        
        fontName = AppResources.getString("taf.font");
        
        viewDelay = AppResources.getInt("taf.viewdone", 0);
        
        tafBgColor = AppResources.getInt("taf.bgcolor", 0);
        tafFontColor = AppResources.getInt("taf.fontcolor", 0);
        tafSelColor = AppResources.getInt("taf.selcolor", 0);
        
        if(fontName == null)
            fontName = "";

        // Without confirmation text, the commit step is skipped and the keypad shows at once.
        if(confirm == null || confirm.length() == 0)
        {
            state = STATE_INPUT;
        }
        else
        {
            state = STATE_COMMIT;
        }

        AppResources.setSoftKey("$cancel");
        
        /**
         * Display duration
         */
        
        AppResources.setDoneDelay(viewDelay);

        // Send flags and the countdown are reset so a reconfigured screen can send again.
        sent = false;
        sending = false;
        countdown = 10;

        Font taffont = AppResources.getFont(fontName);
        // The cell is the font height plus 2, plus one pixel per 100 pixels of screen width. For
        // example, a 14-pixel font on a 240-pixel screen gives 16 + 2 = 18.
        cellSize = taffont.getHeight() + 2;
        cellSize += AppResources.screenWidth/100;
        

        updateState();

        AppResources.setInputVisible(true);
    }
    /**
     *  Keep track of numpad cursor
     */

    private int cursorCol, cursorRow;

    /**
     * Builds the displayed entry, padded to 14 characters: the first free slot shows an underscore
     * and the rest show spaces. For example, "123" becomes "123_" followed by 10 spaces.
     */
    private void updateDisplayText()
    {
        if(text == null)
        {
            text = "";
        }

        viewText = text;
        int realLen = 14 - text.length();

        if(realLen > 0)
        {
            for(int x = 0; x < realLen; x++)
            {
                /**
                 * First free position shows an underscore
                 */
                if(x==0)
                {
                    viewText = viewText + "_";
                }
                else
                    viewText = viewText + " ";
            }
        }

        textView = BaseScreen.createLabel(viewText, 0, 0, AppResources.screenWidth, 50, true, false, "", tafFontColor, "center", "center");
    }

    /**
     * Hides the input whatever the argument is.
     */
    public final void setActive(boolean active)
    {
        AppResources.setInputVisible(false);
    }

    public final void update()
    {
        if(state == STATE_SEND)
        {
            // With countdown starting at 10, the send happens on the eleventh update in
            // STATE_SEND. The sending flag keeps it to a single send, and countdown then settles
            // at -1.
            if(countdown == 0 && !sending)
            {
                sending = true;
                sent = AppResources.sendMessage(text, msg);
                state = STATE_SENT;
                updateState();
            }

            if(countdown > -1)
            {
                countdown--;
            }
        }

        if(textView != null)
        {
            textView.update();
        }
    }

    public final void setBounds(int x, int y, int width, int height)
    {}

    public final void onPointerDragged(int x, int y)
    {}

    public final void onPointerPressed(int x, int y)
    {}

    public final void onPointerReleased(int x, int y)
    {}

    /**
     * Rebuilds the label and status for the current state. It must run after each state change,
     * because paint only draws textView.
     */
    private void updateState()
    {
        if(state == STATE_COMMIT)
        {
            textView = BaseScreen.createLabel(confirm, 0, 0, AppResources.screenWidth, AppResources.screenHeight, false, true, "", tafFontColor, "center", "center");
            AppResources.setStatus("$continue", false);
        }
        else if(state == STATE_INPUT)
        {
            AppResources.setStatus("$select", true);
            updateDisplayText();
        }
        else if(state == STATE_SEND)
        {
            /**
             * Nothing to update while sending
             */
        }
        else if(state == STATE_SENT)
        {
            String result = sentfailedmsg;
            // sent holds sendMessage's result and chooses between the success and failure texts.
            if(sent)
            {
                result = sentsuccesmsg;
            }

            textView = BaseScreen.createLabel(result, 0, 0, AppResources.screenWidth, AppResources.screenHeight, false, true, "", tafFontColor, "center", "center");
            AppResources.setStatus("$continue", false);
            // Shows the overlay and schedules the next view after viewDelay, the same delay passed
            // to setDoneDelay in configure.
            AppResources.setOverlay(1);
            AppResources.scheduleView(viewDelay);
        }
    }
}
