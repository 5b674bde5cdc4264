// Stand-in for Google Play services' connection result (device service; not served as a plain jar):
// the outcome of connecting to the services, SUCCESS being 0.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
