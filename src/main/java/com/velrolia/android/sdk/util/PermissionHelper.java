package com.velrolia.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velrolia.android.sdk.AditionActivity;

import java.util.List;

public class PermissionHelper {
    
    /**
     * Checks if the specified permission is granted.
     * 
     * @param context	The Context object for the current application.
     * @param permission	The permission.
     * 
     * @return			True, if the permission is granted.
     */
    public static boolean hasPermission(Context context, String permission) {
	    // Outside an incoming IPC call, this checks the app's own grant.
	    int res = context.checkCallingOrSelfPermission(permission);
	    return (res == PackageManager.PERMISSION_GRANTED);
    }

	/**
	 * Checks if the AditionActivity was properly declared in the manifest.
	 *
	 * @param context The Context object for the current application.
	 *
	 * @return True, if the AditionActivity seems to be declared in the manifest
	 */
	public static boolean checkAditionActivityDeclaration(Context context) {
		PackageManager pm = context.getPackageManager();
		// An explicit intent for the class resolves only if this app's manifest declares the
		// activity, so an empty list means it is missing.
		Intent i = new Intent(context, AditionActivity.class);
		List<ResolveInfo> returnList = pm.queryIntentActivities(i, 0);
		return returnList.size() > 0;
	}
}
