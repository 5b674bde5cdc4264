package com.velrolia.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class helps with the generation of parameter strings necessary for getting ads.
 * For example, it can be used to generate the value of the "mp" and "gps" parameters.
 *
 */
public class RequestHelper {

	/**
	 * Returns the API Set (for the "mp" parameter).
	 *
	 * @param context The current Context.
	 *
	 * @return The API Set.
	 */
	private static int getApiset(Context context) {
		// Bit mask of device abilities. Bit 0 is always set, and bits 1 and 6 both follow
		// hasPhoneAbility. A phone with compass, GPS, email and API 14 or later, but no gyroscope,
		// gives 1+2+8+16+32+64+128 = 251.
		int apiset = 0;

		apiset |= (1 << 0);

		if (hasPhoneAbility(context)) {
			apiset |= (1 << 1);
		}
		if (FeatureHelper.hasSystemFeature(context, PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
			apiset |= (1 << 2);
		}
		if (FeatureHelper.hasSystemFeature(context, PackageManager.FEATURE_SENSOR_COMPASS)) {
			apiset |= (1 << 3);
		}
		if (FeatureHelper.hasGPS(context)) {
			apiset |= (1 << 4);
		}
		if (hasEmailAbility(context)) {
			apiset |= (1 << 5);
		}
		if (hasPhoneAbility(context)) {
			apiset |= (1 << 6);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			apiset |= (1 << 7);
		}

		return apiset;
	}

	/**
	 * Returns a String containing the parameters to be added to the request parameters as the "mp" parameter.
	 *
	 * @param context            The current Context.
	 * @param maxWidth           The maximal width.
	 * @param maxHeight          The maximal height.
	 * @param trackingGroupName  The Tracking Group Name.
	 * @param humanLanguage      The Human Language.
	 *
	 * @return The parameter string.
	 */
	public static String getMP(Context context, int maxWidth, int maxHeight, String trackingGroupName, String humanLanguage) {
		// Insertion order is the order of values in the result. The keys are not sent, so the
		// receiver reads fields by position, and dropping maxw or maxh shifts every later field.
		LinkedHashMap<String, String> mp = new LinkedHashMap<String, String>();
		String mpStream = "";

		mp.put("sdkvers", String.valueOf(16));
		mp.put("apilev", "2");
		mp.put("osname", "Android");
		mp.put("osvers", android.os.Build.VERSION.RELEASE);
		mp.put("dmodel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
		mp.put("dclass", getDpiName(context));
		mp.put("lang", humanLanguage);
		mp.put("appname", getApplicationName(context));
		mp.put("trackid", trackingGroupName);
		if (maxWidth > 0) {
			mp.put("maxw", String.valueOf(maxWidth));
		}
		if (maxHeight > 0) {
			mp.put("maxh", String.valueOf(maxHeight));
		}
		mp.put("apiset", String.valueOf(getApiset(context)));

		mpStream = createCommaSeparetedString(mp);

		return mpStream;
	}

	/**
	 * Returns a String containing the GPS parameters, or empty values if GPS is not supported.
	 *
	 * @param context The current Context.
	 *
	 * @return The parameter string with the GPS params.
	 */
	public static String getGPS(Context context) {
		LinkedHashMap<String, String> gps = new LinkedHashMap<String, String>();
		String gpsStream = "";
		String gpslat = "";
		String gpslon = "";
		String gpshac = "";
		String gpsalt = "";
		String gpsvac = "";

		// Without GPS, a provider or a last fix, all five values stay empty and the result is
		// ",,,,".
		if (FeatureHelper.hasGPS(context)) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				Criteria crit = new Criteria();
				crit.setAccuracy(Criteria.ACCURACY_FINE);
				// first check for providers that are actually enabled.
				String provider = lm.getBestProvider(crit, true);
				if (provider == null) {
					// getBestProvider returns null if all providers are disabled,
					// so call it again without the requirement that the provider must be enabled
					provider = lm.getBestProvider(crit, false);
				}
				if (provider != null) {
					// Uses the cached last fix, and no new fix is requested.
					Location loc = lm.getLastKnownLocation(provider);
					if (loc != null) {
						gpslat = String.valueOf(loc.getLatitude());
						gpslon = String.valueOf(loc.getLongitude());
						gpshac = String.valueOf(loc.getAccuracy());
						gpsalt = String.valueOf(loc.getAltitude());
						gpsvac = String.valueOf(loc.getAccuracy());
					}
				}
			}
		}

		gps.put("gpslat", gpslat);
		gps.put("gpslon", gpslon);
		gps.put("gpshac", gpshac);
		gps.put("gpsalt", gpsalt);
		gps.put("gpsvac", gpsvac);

		gpsStream = createCommaSeparetedString(gps);

		return gpsStream;
	}

	/**
	 * Joins the values only and drops the keys: {a=1, b=2} gives ",1,2", which substring(1) trims
	 * to "1,2". The map must not be empty, since substring(1) on "" throws. A null value becomes
	 * "null".
	 */
	private static String createCommaSeparetedString(Map<String, String> map) {
		StringBuilder mpStream = new StringBuilder();
		for (Map.Entry<String, String> descriptor : map.entrySet()) {
			mpStream.append(",");
			mpStream.append(descriptor.getValue());
		}
		return mpStream.toString().substring(1);
	}

	/**
	 * Returns the name of the application. If for some reason, the name of the application cannot be retrieved,
	 * "(unknown)" will be returned.
	 *
	 * @param context The Context object for the current application.
	 *
	 * @return The name of the application.
	 */
	private static String getApplicationName(Context context) {
		// Falls back to "(unknown)" when the application context, PackageManager or package info
		// is unavailable.
		String rval = "(unknown)";
		Context c = context.getApplicationContext();
		if (c != null) {
			PackageManager pm = c.getPackageManager();
			if (pm != null) {
				ApplicationInfo ai = null;
				try {
					ai = pm.getApplicationInfo(context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				rval = (String) (ai != null ? pm.getApplicationLabel(ai) : rval);
			}
		}
		return rval;
	}

	/**
	 * Check if the device has a phone.
	 *
	 * @param context Context
	 *
	 * @return True, if device can phone.
	 */
	private static boolean hasPhoneAbility(Context context) {
		// Devices without a telephony radio report PHONE_TYPE_NONE.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Check if the device can send an email.
	 *
	 * @param context Context
	 *
	 * @return True, if device can send email.
	 */
	private static boolean hasEmailAbility(Context context) {
		boolean rval = false;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		if (i.resolveActivity(context.getPackageManager()) != null) {
			rval = true;
		}
		return rval;
	}

	public static String getDpiName(Context context) {
		// A density of 2.625 gives "xhdpi" and 1.33 gives "mdpi", while anything below 1, such as
		// 0.75, gives "ldpi".
		String dpi = "ldpi";
		float dpiFloat = context.getResources().getDisplayMetrics().density;

		if (dpiFloat >= 4) {
			dpi = "xxxhdpi";
		} else if (dpiFloat >= 3) {
			dpi = "xxhdpi";
		} else if (dpiFloat >= 2) {
			dpi = "xhdpi";
		} else if (dpiFloat >= 1.5) {
			dpi = "hdpi";
		} else if (dpiFloat >= 1) {
			dpi = "mdpi";
		}
		return dpi;
	}

}
