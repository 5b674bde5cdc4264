/*
 * Holds SDK-wide constants: API and build numbers, preference keys, the default ad server host,
 * manifest meta-data keys, the permissions probed for error reports, the local server port, log
 * tags and a few flags. USE_RESOURCE_ASSETS and ERROR_REPORTING_URL are not final and can be
 * changed at runtime.
 */
package com.velrolia.android.sdk;

import android.Manifest;

public class Constants {

    /**
     * ErrorReportTask joins this with VERSION_NUMBER as "4.16" in the error URL path and the
     * User-Agent.
     */
    public static final int ADSDK_API = 4;
    public static final int VERSION_NUMBER = 16;

    /**
     * preferences
     */
    public static final String PREFS = "adition.sdk.prefs";

    public static final String PREF_HTTPD_PORT = "ADSDK_PORT";
    public static final String PREF_ERROR_REPORT_LEVEL = "ADSDK_REPORT_LEVEL";

    public static final String ADSERVER_URL = "mobile.adserver.example";

    /**
     * Manifest meta-data of the host app with the ad server's host, optionally with a port, e.g. "host:port".
     */
    public static final String META_DATA_ADSERVER_URL = "com.velrolia.android.sdk.ADSERVER_URL";

    /**
     * Manifest meta-data of the host app with the error report service's base url.
     */
    public static final String META_DATA_ERROR_REPORTING_URL = "com.velrolia.android.sdk.ERROR_REPORTING_URL";

    /**
     * Public and not final, so any code can switch it at runtime.
     */
    public static boolean USE_RESOURCE_ASSETS = false;

    /**
     * The index of each entry is its bit position in ErrorReportTask's permission mask, so
     * reordering or inserting entries changes what a reported mask means.
     */
    static final String[] POSSIBLE_PERMISSIONS = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final int LOCAL_SERVER_PORT = 54321;

    public static final String LOG_TAG = "AdSDK";
    public static final String LOG_TAG_CONSOLE = "AdSDKConsoleLog";

    /**
     * Package-private and not final; ErrorReportTask reads it each time it builds a request, so a
     * reassignment affects later reports.
     */
    static String ERROR_REPORTING_URL = "https://diag.adserver.example";
    static final Object HTTP_LOCK = new Object();

    static final int LOC_INTERVAL = 1000;
    static final boolean SHOW_OFFLINE_ADS = false;
}
