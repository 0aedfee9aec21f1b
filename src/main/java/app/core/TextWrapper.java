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
        String[] paragraphs = AppResources.split(text, '\n');
        for (int i = 0; i < paragraphs.length; i++)
            wrapParagraph(paragraphs[i], width, font, lines);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String paragraph, int width, Font font, Vector lines)
    {
        String line = "";
        String[] words = AppResources.split(paragraph, ' ');
        for (int i = 0; i < words.length; i++)
        {
            String word = words[i];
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
