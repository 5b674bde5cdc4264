// Stand-in for Google Play services' availability check (device service): the location stand-in is
// always there, so services are reported available and there is no error to resolve.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // 0 is success, the value the callers compare with.
        return 0;
    }

    public boolean isUserResolvableError(int errorCode) {
        // Only success is ever reported, so no code names an error the user could resolve.
        return false;
    }
}
