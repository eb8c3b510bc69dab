/*
 * Stand-in for the billing library's bridge to the hosting activity; the store service is not
 * part of this project, so the stand-in has no store state to hold or reset.
 */
package billing;

import android.app.Activity;

public class ActivityBridge {
    public ActivityBridge(Activity activity) {
    }

    public void reset() {
    }
}
