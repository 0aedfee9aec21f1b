package app.media;

import app.Phone;
import app.core.Screen;

/** Test helper: opens a view from the main view as a user does, and waits for conditions. */
final class Media
{
    interface Check
    {
        boolean ok() throws Exception;
    }

    static void until(long ms, String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Starts the phone, hovers the group-th main entry (0-based), right softkey, waits for view. */
    static Screen open(int group, String view) throws Exception
    {
        Phone.start();
        for (int i = 0; i < group; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.view(view), 10000);
        return Phone.current();
    }
}
