/*
 * Tests the image map view opened from the second main entry. RIGHT moves the selection to the
 * next hotspot and saves it to the settings store, and FIRE on a nested entry descends into it.
 * The helper saved reads the settings back from the store record, not from memory, so the asserts
 * check what was persisted.
 */
package app.media;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import app.Phone;
import app.core.AppResources;
import app.core.Screen;

public class ImapTest
{
    /** The value of key in the settings that flushSettings saved, or null. */
    static String saved(String key) throws Exception
    {
        // The settings are kept as record 1 of AppResources.settingsStore.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(AppResources.loadCache(AppResources.settingsStore, 1)));
        String value = null;
        // The record holds an int count followed by that many UTF key and value pairs.
        for (int n = in.readInt(); n > 0; n--)
        {
            String k = in.readUTF(), v = in.readUTF();
            // If a key appears twice, the last pair wins; a missing key gives null.
            if (k.equals(key))
                value = v;
        }
        return value;
    }

    @Test
    public void rightMovesToNextHotspotAndFireDescendsIntoNestedNav() throws Exception
    {
        Screen m = Media.open(1, "view.action.imap");
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.get(m, "selectedIndex"));
        assertEquals(200, Phone.get(m, "hotspotX"));
        assertEquals(150, Phone.get(m, "hotspotY"));
        // After one RIGHT, selectedIndex is 1 while the saved value is "2", so the stored position
        // is 1-based.
        assertEquals("2", saved("imap.nav"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // The second RIGHT and FIRE descend one level: the base path gains a NAV, and the titles
        // are the nested ones.
        assertEquals("IMAP/NAV/NAV", Phone.get(m, "basePath"));
        assertEquals("[Pond, Playground]", Phone.get(m, "titles").toString());
        assertEquals(320, Phone.get(m, "hotspotX"));
        assertEquals("1", AppResources.getString("imap.nav"));
        // Descending resets imap.nav to "1" both in memory and in the saved settings.
        assertEquals("1", saved("imap.nav"));
    }
}
