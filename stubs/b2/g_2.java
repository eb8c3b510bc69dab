/*
 * Stand-in for Google Play services' availability check (GoogleApiAvailability, which the app
 * reaches under this shortened name); Play services are not part of this project.
 */
package b2;

import android.content.Context;

public class g_2 {
    private static final g_2 INSTANCE = new g_2();

    /** The shared instance. */
    public static g_2 l() {
        return INSTANCE;
    }

    /** Play services' status for this context: 0 means available. */
    public int f(Context context) {
        return 0;
    }
}
