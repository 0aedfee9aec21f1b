/*
 * Tests the main ContentView and the views it leads to, going by key presses through Phone. The
 * tests check the group list with its header and tile images, the right softkey label that follows
 * the hovered group, and a group with no action that opens its first item. They also check moving
 * between items and going back, which releases the item picture. Every test starts from
 * Phone.start(), and the first test shows that this makes a ContentView current.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import app.Phone;
import app.core.AppResources;

public class ContentViewTest
{
    @Before
    public void startAtMain() throws Exception
    {
        Phone.start();
    }

    private static String rightLabel() throws Exception
    {
        // The right softkey text is read from the static actionLabel field of AppResources.
        return (String) Phone.get(AppResources.class, "actionLabel");
    }

    /** The text lines of the widget at a position in the current view's layout. */
    private static String text(int widget) throws Exception
    {
        // Takes the widget at that index in the current view's widgets vector and joins its
        // wrapped lines with single spaces.
        Object lines = Phone.get(((Vector) Phone.get(Phone.current(), "widgets")).elementAt(widget), "lines");
        return String.join(" ", (String[]) lines);
    }

    @Test
    public void mainViewListsTheGroupsWithHeaderAndTiles() throws Exception
    {
        Object main = Phone.current();
        assertTrue(main instanceof ContentView);
        assertEquals("[Pictures, City map, Headlines, Tell a friend, Video, About]", Phone.get(main, "entries").toString());
        assertNotNull(Phone.get(main, "headerImage"));
        assertNotNull(Phone.get(main, "tileImage"));
    }

    @Test
    public void hoverSetsTheRightSoftkeyToTheGroupsAction() throws Exception
    {
        assertEquals("Pictures", rightLabel());
        Phone.key(Phone.DOWN);
        assertEquals("Explore", rightLabel());
        Phone.key(Phone.DOWN);
        // After two DOWN presses the third entry, Headlines, is hovered. Its label is "$select",
        // and its 1-based position 3 is stored under bm:content-group.
        assertEquals("$select", rightLabel());
        assertEquals("3", AppResources.getString("bm:content-group"));
    }

    @Test
    public void groupWithoutActionOpensItsFirstItem() throws Exception
    {
        // Five DOWN presses from the first entry, with no FIRE or softkey, end on the content-item
        // view showing item 1, About.
        for (int i = 0; i < 5; i++)
            Phone.key(Phone.DOWN);
        Phone.waitFor(Phone.view("view.content-item"), 5000);
        assertEquals("1", AppResources.getString("bm:content-item"));
        assertEquals("About", text(0));
    }

    @Test
    public void itemViewFollowsItsMenuAndBackReturnsToTheGroupView() throws Exception
    {
        // Shows the group view directly; FIRE then opens its first item, Harbour.
        Phone.show("view.content");
        Phone.key(Phone.FIRE);
        Phone.waitFor(Phone.view("view.content-item"), 5000);
        assertEquals("Harbour", text(0));
        assertEquals("Boats in the harbour at sunrise.", text(2));
        // DOWN inside the item view moves to the next item and replaces the widget texts in place.
        Phone.key(Phone.DOWN);
        assertEquals("Old town", text(0));
        assertTrue(text(2).startsWith("A walk"));
        Object item = Phone.current();
        // Widget 1 of the item layout holds the picture, so the same object can be checked after
        // leaving.
        Object image = ((Vector) Phone.get(item, "widgets")).elementAt(1);
        assertNotNull(Phone.get(image, "image"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.view("view.content"), 5000);
        // After the left softkey returns to the group view, that same widget's image is null.
        assertNull("the left view releases its picture", Phone.get(image, "image"));
    }
}
