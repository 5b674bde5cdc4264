package com.velrolia.android.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class FeatureHelper {						

	/**
	 * Check if the device has the specified system feature.
	 * 
	 * @param context		Application context.
	 * @param feature		The feature.
	 * 
	 * @return			True, if the device has the specified system feature.
	 */
	public static boolean hasSystemFeature(Context context, String feature) {
		PackageManager pm = context.getPackageManager();
		// Without a PackageManager, the feature is reported as missing.
		if (pm != null) {
			return pm.hasSystemFeature(feature);
		}
		return false;
	}

	/**
	 * Check if the device has GPS for Android API >= 8 and the fine location permission is granted.
	 * 
	 * @return True, if your device has GPS and the permission is granted.
	 */
	public static boolean hasGPS(Context context) {
		// The API check comes first, so the GPS feature, available from API 8, is only queried on
		// such devices.
		return Build.VERSION.SDK_INT >= 8 &&
			hasSystemFeature(context, PackageManager.FEATURE_LOCATION_GPS) &&
			PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}
}
