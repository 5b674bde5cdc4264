/*
 * Computes the value sent as the X-App-Imgq image header: a digit chosen from the active network's
 * type and mobile subtype. It is kept in a static field, so the last value is reused while no
 * network is connected.
 */
package ch.garnefen.watson.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class WAConnectivtyInfo {

    /**
     * Returned until a connected network is seen; after that it is updated on each call made while
     * a network is connected.
     */
    private static String lastKnownConnection = "9"; // default -> wifi

    /**
     * Returns null for a null context or when there is no active network.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo netInfo = null;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo;
    }

    public static String getImgqHeaderValue(Context c) {
        NetworkInfo netinfo = getNetworkInfo(c);
        // Only a connected network updates the stored value; otherwise the previous value is
        // returned, so going offline does not change the result.
        if (netinfo != null && netinfo.isConnected()) {
            lastKnownConnection = Integer.toString(getImgqHeaderValueFromType(netinfo.getType(), netinfo.getSubtype()));
        }
        return lastKnownConnection;
    }

    /**
     * Wi-Fi maps to 9, types that are neither Wi-Fi nor mobile map to 5, and mobile subtypes map
     * to 3, 5 or 7 by group, with unknown subtypes at 5; for example, TYPE_MOBILE with
     * NETWORK_TYPE_LTE gives 7.
     */
    private static int getImgqHeaderValueFromType(int type, int subtype) {
        int val = 5; // default for other connection types

        if (type == ConnectivityManager.TYPE_WIFI) {
            val = 9;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    val = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    val = 5;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    val = 7;
                    break;
                default:
                    // Unknown mobile network type
                    val = 5;
                    break;
            }
        }
        return val;
    }
}
