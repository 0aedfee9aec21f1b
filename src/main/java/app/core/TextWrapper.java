package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks text into lines that fit a width: first at each "\n", then between words. A word wider
 * than the width stands alone on its line.
 */
public final class TextWrapper
{
    public static String[] wrap(String text, int width, Font font)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end == -1)
                end = text.length();
            wrapParagraph(text.substring(start, end), width, font, lines);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String paragraph, int width, Font font, Vector lines)
    {
        String line = "";
        int start = 0;
        while (start < paragraph.length())
        {
            int end = paragraph.indexOf(' ', start);
            if (end == -1)
                end = paragraph.length();
            String word = paragraph.substring(start, end);
            start = end + 1;
            if (word.length() == 0)
                continue;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width)
            {
                lines.addElement(line);
                line = word;
            }
            else
                line = joined;
        }
        lines.addElement(line);
    }
}
