/*
 * Drives the running MIDlet through views by requests and keys, and checks record caches and font
 * names. Before each test Phone.start boots the MIDlet once per JVM, refreshes every feed from the
 * local server and shows the main view, so every test begins at main.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

import app.Phone;

public class StartTest
{
    @Before
    public void startAtMain() throws Exception
    {
        Phone.start();
    }

    @Test
    public void mainViewIsReachedThroughTheAdView() throws Exception
    {
        // Asking for main while main is shown is expected to pass through the ad view before main
        // appears again.
        AppResources.showView(Phone.view("view.action.main"), false);
        Phone.waitFor(Phone.view("view.action.ad"), 5000);
        Phone.waitFor(Phone.view("view.action.main"), 5000);
        // on the return the menu is placed by the sizes the main view published for this screen
        int menuX = (Integer) Phone.get(Phone.current(), "menuX");
        // The menu must lie fully within the screen: left edge at or after 0, right edge at or
        // before screenWidth.
        assertTrue(menuX >= 0);
        assertTrue(menuX + (Integer) Phone.get(Phone.current(), "menuWidth") <= AppResources.screenWidth);
    }

    @Test
    public void backKeyAfterTwoForwardViewsReturnsToTheFirst() throws Exception
    {
        Phone.show("view.action.gallery");
        Phone.show("view.action.imap");
        // SOFT_LEFT acts as back: after gallery then imap it must return to gallery.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.view("view.action.gallery"), 5000);
    }

    @Test
    public void viewRequestedFromConfigureIsShownAndLeftOutOfTheHistory() throws Exception
    {
        // the select view hands on to the hovered group's action (the gallery) while it is set up
        Phone.show("view.action.main");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.view("view.action.gallery"), 5000);
        // Back from the gallery is expected to land on the ad view.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.view("view.action.ad"), 5000);
    }

    @Test
    public void cachesKeepRecordOrder()
    {
        // The test expects saveCache to write record 1 and each appendCache to add the next
        // record, read back by 1-based number.
        AppResources.saveCache("order", new byte[]{1});
        AppResources.appendCache("order", new byte[]{2}, false);
        AppResources.appendCache("order", new byte[]{3}, true);
        assertArrayEquals(new byte[]{1}, AppResources.loadCache("order", 1));
        assertArrayEquals(new byte[]{3}, AppResources.loadCache("order", 3));
        // Saving again leaves only record 1, holding {4}, so record 2 is gone and loadCache gives
        // null.
        AppResources.saveCache("order", new byte[]{4});
        assertArrayEquals(new byte[]{4}, AppResources.loadCache("order", 1));
        assertNull(AppResources.loadCache("order", 2));
        AppResources.deleteCache("order");
        assertNull(AppResources.loadCache("order", 1));
    }

    @Test
    public void fontNamesChooseASystemFont()
    {
        // Font names are read as words: "bold" and "small" pick style and size, an empty name
        // gives a plain font, "large" gives the large size.
        Font font = AppResources.getFont("$bold small");
        assertTrue(font.isBold());
        assertEquals(Font.SIZE_SMALL, font.getSize());
        assertEquals(Font.STYLE_PLAIN, AppResources.getFont("").getStyle());
        assertEquals(Font.SIZE_LARGE, AppResources.getFont("italic large").getSize());
    }
}
