/*
 * Covers the stream view in two ways. Opened from the third main entry, its child view must swap
 * once its steps end, then swap again no sooner than about two seconds later. The second swap
 * brings back the very same first instance, with its picture loaded again. Built directly from
 * <view steps="2"/> with no stream node, four updates must leave its step at 2.
 */
package app.media;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import app.Phone;
import app.core.Screen;
import app.xml.XmlDocument;

public class StreamTest
{
    @Test
    public void childSwapsWhenStepsEndThenAgainAfterTwoSeconds() throws Exception
    {
        final Screen s = Media.open(2, "view.action.stream");
        final Object first = Phone.get(s, "view");
        assertTrue(first instanceof StyledScreen);
        assertNotNull("picture before the first swap", picture(first));
        // != compares identity, so any new child object counts as a swap.
        Media.until(3000, "first swap", () -> Phone.get(s, "view") != first);
        long swapped = System.currentTimeMillis();
        final Object second = Phone.get(s, "view");
        Media.until(5000, "second swap", () -> Phone.get(s, "view") != second);
        // The lower bound of 1800 ms leaves slack below the two-second interval for timer jitter.
        assertTrue(System.currentTimeMillis() - swapped >= 1800);
        // The second swap restores the first child object itself, not a copy.
        assertSame(first, Phone.get(s, "view"));
        assertNotNull("picture after the second swap", picture(first));
    }

    @Test
    public void viewWithoutAStreamNodeRunsItsStepsAlone() throws Exception
    {
        Phone.boot();
        StreamView s = new StreamView();
        s.setBounds(0, 0, 240, 320);
        // The layout has a steps attribute but no stream child node.
        s.configure(0, 0, XmlDocument.parse(new ByteArrayInputStream("<view steps=\"2\"/>".getBytes())).child(0), true);
        for (int i = 0; i < 4; i++)
            s.update();
        // Four updates with steps="2" leave step at 2, so step does not run past the count.
        assertEquals(2, Phone.get(s, "step"));
    }

    private static Object picture(Object view) throws Exception
    {
        Object image = null;
        for (Object widget : (java.util.Vector) Phone.get(view, "widgets"))
            if (widget.getClass().getSimpleName().equals("ImageWidget"))
                image = Phone.get(widget, "image");
        return image;
    }
}
