package ch.dordario.apgconnect.networking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Field names are the JSON keys sent to the server.
 */
class AppInfo implements ProguardVisible{

  private String bundle_identifier;
  private String version_number;
  private int build_number;
  private String sdk_version_number;   // version of the SDK used
  private int sdk_build_number;      // internal build number for this version of the SDK
  private int location_permission;

  AppInfo(Context context) {

    //Package name
    bundle_identifier = context.getPackageName();

    //Application version
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(bundle_identifier, 0);
      version_number = packageInfo.versionName;
      build_number = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // On failure, version_number stays null and build_number stays 0.
      e.printStackTrace();
    }

    //Version of the SDK used
    sdk_version_number = "1.0.4";   // version of the SDK used
    // Both SDK values are fixed in code; update them together.
    sdk_build_number = 4;     // internal build number for this version of the SDK

    // Fine location takes precedence: fine gives 12, coarse only gives 11, and neither gives 13.
    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      location_permission = 12;
    } else if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      location_permission = 11;
    } else {
      location_permission = 13; //Location permission denied
    }
  }
}
