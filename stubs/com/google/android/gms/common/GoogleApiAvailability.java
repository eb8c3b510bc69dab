/*
 * Stand-in for Google Play services' availability check; Play services are not part of this
 * project, and this host has none, so it answers that they are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** The shared instance. */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Play services' status for this context: ConnectionResult.SUCCESS means available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
