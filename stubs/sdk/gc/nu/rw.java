package gc.nu;

import android.app.Activity;

/**
 * Stand-in for an unavailable, obfuscated third-party SDK class. It offers only the two members
 * the splash screen (ActLoading) calls and does nothing the real SDK would do.
 */
public class rw
{
    /** Called at the start of the splash screen's onCreate: nothing to set up. */
    public static void rj(Activity activity)
    {
    }

    /** Called in place of the splash screen's back handling: leaves the screen as a back press would. */
    public static void reflectC(Activity activity, int type)
    {
        activity.finish();
    }
}
