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
        g = Image.createImage(240, 320).getGraphics();
    }

    private static int offset(Object widget) throws Exception
    {
        return ((Integer) Phone.get(widget, "scrollOffset")).intValue();
    }

    @Test
    public void textWidgetWrapsAutoScrollsAndStopsAtTheEnd() throws Exception
    {
        Screen label = BaseScreen.createLabel("one two three four five six seven eight nine ten eleven twelve",
                0, 0, 60, 30, false, true, "", 0, "left", "top");
        assertTrue(((String[]) Phone.get(label, "lines")).length > 3);
        label.paint(g);
        label.update();
        assertEquals(0, offset(label));
        java.lang.reflect.Field time = TextWidget.class.getDeclaredField("stateTime");
        time.setAccessible(true);
        time.setLong(label, 0L);
        int last = -1;
        for (int i = 0; i < 200 && offset(label) != last; i++)
        {
            last = offset(label);
            label.paint(g);
            label.update();
            label.paint(g);
            label.update();
        }
        assertTrue(offset(label) > 0);
        assertEquals(2, Phone.get(label, "autoScrollState"));
    }

    @Test
    public void boundWidgetReloadsOnlyWhenItsKeyIsNotified() throws Exception
    {
        AppResources.setString("which", "Alpha", false);
        XmlDocument layout = XmlDocument.parse(new ByteArrayInputStream(
                "<view><text w=\"200\" h=\"20\" data-binding=\"which\"/></view>".getBytes())).child(0);
        BaseScreen view = new BaseScreen();
        view.setBounds(0, 0, 240, 300);
        view.configure(0, 0, layout, true);
        Object widget = ((java.util.Vector) Phone.get(view, "widgets")).elementAt(0);
        assertEquals("Alpha", ((String[]) Phone.get(widget, "lines"))[0]);
        AppResources.setString("which", "Beta", false);
        AppResources.setString("other", "x", true);
        assertEquals("Alpha", ((String[]) Phone.get(widget, "lines"))[0]);
        AppResources.setString("which", "Beta", true);
        assertEquals("Beta", ((String[]) Phone.get(widget, "lines"))[0]);
    }

    @Test
    public void labelFlagsChooseOneLineOrScrolling() throws Exception
    {
        String text = "a line far wider than the label";
        Screen line = BaseScreen.createLabel(text, 0, 0, 40, 20, true, false, "", 0, "center", "center");
        assertEquals(1, ((String[]) Phone.get(line, "lines")).length);
        assertEquals(0, Phone.get(line, "scrollMode"));
        Screen block = BaseScreen.createLabel(text, 0, 0, 40, 20, false, true, "", 0, "center", "center");
        assertTrue(((String[]) Phone.get(block, "lines")).length > 1);
        assertEquals(1, Phone.get(block, "scrollMode"));
    }
}
