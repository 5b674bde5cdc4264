// Stand-in for Google Play services' connection result (device service; not served as a plain jar):
// what a failed connection reports. Connecting to the stand-in never fails, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
