/*
 * Tests text widgets, both labels from BaseScreen.createLabel and <text> elements parsed into a
 * BaseScreen. The tests cover wrapping, automatic scrolling, the manual scroll limit, reloading
 * from a data binding, and the single-line and wrap flags of labels. The helper widget builds a
 * one-element view and returns its first widget. The helper step drives paint and update ticks
 * until a given autoScrollState is reached. boot runs before every test and gives each test a new
 * 240x320 off-screen Graphics.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.Phone;
import app.core.AppResources;
import app.core.Screen;
import app.xml.XmlDocument;

public class WidgetTest
{
    private Graphics g;

    @Before
    public void boot() throws Exception
    {
        Phone.boot();
        // Painting goes into an off-screen image, so the tests need no visible display.
        g = Image.createImage(240, 320).getGraphics();
    }

    private static int offset(Object widget) throws Exception
    {
        return ((Integer) Phone.get(widget, "scrollOffset")).intValue();
    }

    @Test
    public void textWidgetWrapsAutoScrollsAndStopsAtTheEnd() throws Exception
    {
        // At width 60 the twelve words wrap to more than three lines. The flags false,true give
        // the wrapped, scrolling kind of label that labelFlagsChooseOneLineOrScrolling checks.
        Screen label = BaseScreen.createLabel("one two three four five six seven eight nine ten eleven twelve",
                0, 0, 60, 30, false, true, "", 0, "left", "top");
        assertTrue(((String[]) Phone.get(label, "lines")).length > 3);
        label.paint(g);
        label.update();
        // One paint and update leave the offset at 0, so scrolling has not begun after the first
        // tick.
        assertEquals(0, offset(label));
        // Runs up to 400 ticks, stopping as soon as autoScrollState is 2, the state this test
        // treats as stopped at the end.
        step(label, g, "2", 400);
        assertTrue(offset(label) > 0);
        assertEquals(2, Phone.get(label, "autoScrollState"));
    }

    private static Object widget(String text) throws Exception
    {
        BaseScreen view = new BaseScreen();
        view.setBounds(0, 0, 240, 300);
        // The text is wrapped in a <view> root, and child(0) of the parsed document is that view
        // element. The final true is the shown argument of configure.
        view.configure(0, 0, XmlDocument.parse(new ByteArrayInputStream(("<view>" + text + "</view>").getBytes())).child(0), true);
        return ((java.util.Vector) Phone.get(view, "widgets")).elementAt(0);
    }

    private static void step(Object widget, Graphics g, String state, int times) throws Exception
    {
        // stateTime is zeroed before every tick, so the test can advance the widget's timed states
        // without real waiting.
        java.lang.reflect.Field time = TextWidget.class.getDeclaredField("stateTime");
        time.setAccessible(true);
        // The loop stops after times ticks or once autoScrollState equals Integer.valueOf(state).
        // With a null state it runs exactly times ticks; for example, step(w, g, null, 1) is one
        // tick.
        for (int i = 0; i < times && (state == null || !Phone.get(widget, "autoScrollState").equals(Integer.valueOf(state))); i++)
        {
            time.setLong(widget, 0L);
            ((Screen) widget).paint(g);
            ((Screen) widget).update();
        }
    }

    @Test
    public void manualScrollStopsWithTheLastLineInsideTheBox() throws Exception
    {
        Object text = widget("<text y=\"20\" w=\"100\" h=\"60\" scroll-mode=\"manual\">one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen</text>");
        ((Screen) text).handleKey(0, 6);
        int last = -1;
        // Ticks until the offset stops changing between two ticks, or until 500 ticks pass, so the
        // loop ends at the scroll limit.
        for (int i = 0; i < 500 && offset(text) != last; i++)
        {
            last = offset(text);
            step(text, g, null, 1);
        }
        int lines = ((String[]) Phone.get(text, "lines")).length;
        int lineHeight = AppResources.getFont("").getHeight();
        // The text area is the box inset by the arrow height plus 2 pixels at each edge. If
        // arrowHeight were 5, top would be 27 and bottom 73.
        int top = 20 + AppResources.arrowHeight() + 2, bottom = 20 + 60 - AppResources.arrowHeight() - 2;
        // An offset of more than two line heights shows the text really scrolled through several
        // lines.
        assertTrue(offset(text) > 2 * lineHeight);
        // The last line's bottom edge is top + lines*lineHeight - offset, and it must lie above
        // the inner bottom edge.
        assertTrue("last line ends inside the box", top + (lines - 1) * lineHeight + lineHeight - offset(text) < bottom);
    }

    @Test
    public void boundAutoScrollStartsAgainWhenItsTextChangesWhileScrollingBack() throws Exception
    {
        // Judging by boundWidgetReloadsOnlyWhenItsKeyIsNotified, the last argument decides whether
        // widgets bound to the key are notified; here the text is set quietly before the widget
        // exists.
        AppResources.setString("story", "one two three four five six seven eight nine ten eleven twelve", false);
        Object text = widget("<text w=\"60\" h=\"30\" data-binding=\"story\" scroll-mode=\"auto\"/>");
        // Waits for autoScrollState 3, the state in which the test name says the text is scrolling
        // back.
        step(text, g, "3", 400);
        assertTrue(offset(text) > 0);
        AppResources.setString("story", "thirteen fourteen fifteen sixteen seventeen eighteen nineteen", true);
        // Three ticks after the notified change are enough for the offset to be positive again.
        step(text, g, null, 3);
        assertTrue("scrolls again", offset(text) > 0);
    }

    @Test
    public void boundWidgetReloadsOnlyWhenItsKeyIsNotified() throws Exception
    {
        AppResources.setString("which", "Alpha", false);
        Object widget = widget("<text w=\"200\" h=\"20\" data-binding=\"which\"/>");
        assertEquals("Alpha", ((String[]) Phone.get(widget, "lines"))[0]);
        AppResources.setString("which", "Beta", false);
        // Notifying a different key leaves the "which" widget showing Alpha, even though its
        // stored value is now Beta.
        AppResources.setString("other", "x", true);
        assertEquals("Alpha", ((String[]) Phone.get(widget, "lines"))[0]);
        AppResources.setString("which", "Beta", true);
        assertEquals("Beta", ((String[]) Phone.get(widget, "lines"))[0]);
    }

    @Test
    public void labelFlagsChooseOneLineOrScrolling() throws Exception
    {
        String text = "a line far wider than the label";
        // One-line flag set: the text stays one line and scrollMode is 0. The opposite flags below
        // give several lines and scrollMode 1.
        Screen line = BaseScreen.createLabel(text, 0, 0, 40, 20, true, false, "", 0, "center", "center");
        assertEquals(1, ((String[]) Phone.get(line, "lines")).length);
        assertEquals(0, Phone.get(line, "scrollMode"));
        Screen block = BaseScreen.createLabel(text, 0, 0, 40, 20, false, true, "", 0, "center", "center");
        assertTrue(((String[]) Phone.get(block, "lines")).length > 1);
        assertEquals(1, Phone.get(block, "scrollMode"));
    }
}
