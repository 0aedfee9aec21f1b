/*
 * Tests settings and helpers of AppResources: reading feed data through "dat:" keys,
 * XmlDocument.find positions, replacing "@@key@@" in attributes by settings, wrapping text to a
 * width, and settings that survive a restart of the MIDlet. Tests that need the running MIDlet
 * call Phone.start or Phone.boot first; the find and attribute tests call neither.
 */
package app.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import app.Phone;
import app.feed.FeedLoader;
import app.xml.XmlDocument;

public class SettingsTest
{
    @Test
    public void datKeyReadsTheActiveFeedAtThreePositions() throws Exception
    {
        Phone.start();
        AppResources.setString("g", "2", false);
        // The setting g is "2", so the test expects @@g@@ in the encoded key to give position 2,
        // reading ITEM.title at positions 1, 2, 1 as "Map"; position 7 in the next line finds
        // nothing and gives null.
        assertEquals("Map", AppResources.getString(AppResources.encodeKey("dat:CONTENT/GROUP/ITEM.title#1,@@g@@,1")));
        assertNull(AppResources.getString("dat:CONTENT/GROUP/ITEM.title#1,7,1"));
    }

    @Test
    public void findTakesPositionsAndStopsPastTheLast()
    {
        XmlDocument data = AppResources.loadXml("/data.xml");
        // Positions {1, 4} take the first data element and its fourth feed; {1} has no second
        // entry, so find takes the first feed; {1, 5} runs past the last feed and gives null.
        assertEquals("imap", data.find("data/feed", new int[]{1, 4}).attribute("name"));
        assertEquals("$system", data.find("data/feed", new int[]{1}).attribute("name"));
        assertNull(data.find("data/feed", new int[]{1, 5}));
    }

    @Test
    public void attributeReplacesKeysBySettings() throws Exception
    {
        // parse returns the unnamed document node, so child(0) is the element a itself.
        XmlDocument node = XmlDocument.parse(new ByteArrayInputStream("<a u='@@k@@/x@@unset.key@@y'/>".getBytes())).child(0);
        AppResources.setString("k", "http://h", false);
        assertEquals("http://h/xy", AppResources.getAttribute(node, "u"));
        assertNull(AppResources.getAttribute(node, "v"));
        assertNull(AppResources.getAttribute(null, "u"));
    }

    @Test
    public void wrapFitsWordsInOrderAndBreaksAtNewline() throws Exception
    {
        Phone.boot();
        Font font = AppResources.getFont("");
        String big = "abcdefghijklmnopqrstuvwxyz";
        String text = "one\ntwo three four five six " + big + " seven";
        // The width is exactly that of "three four five", so those words fit one line while the
        // 26-letter word is wider than any line, which is why a line without a space may exceed
        // the width.
        int width = font.stringWidth("three four five");
        String[] lines = TextWrapper.wrap(text, width, font);
        StringBuffer words = new StringBuffer();
        boolean alone = false;
        for (int i = 0; i < lines.length; i++)
        {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width || lines[i].indexOf(' ') == -1);
            alone |= lines[i].equals(big);
            words.append(i > 0 ? " " : "").append(lines[i]);
        }
        // Joining the lines with single spaces must give the text back with its newline as a
        // space, so no word is lost, split or reordered.
        assertEquals(text.replace('\n', ' '), words.toString());
        assertTrue(alone);
        assertEquals("one", lines[0]);
    }

    @Test
    public void flushedSettingsComeBackAfterRestart() throws Exception
    {
        Phone.boot();
        AppResources.setString("margin", "7", false);
        // Only margin 7 is flushed to the store; the 99 values below are set in memory after the
        // flush.
        AppResources.flushSettings(AppResources.settingsStore);
        AppResources.setString("margin", "99", false);
        AppResources.setString("spacing", "99", false);
        Field canvas = AppResources.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        canvas.set(null, null);
        // With the static canvas field cleared, startApp runs again; the test waits for the
        // FeedLoader worker, then expects margin 7 from the store and spacing 4 rather than the
        // unflushed 99.
        AppResources.midlet.startApp();
        ((Thread) Phone.get(FeedLoader.class, "worker")).join(20000);
        assertEquals(7, AppResources.getMargin());
        assertEquals(4, AppResources.getSpacing());
    }
}
