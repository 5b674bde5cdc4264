/*
 * Snapshots facts about the device once, in the constructor, into private fields that Moshi
 * serializes as the device section of each request body. The constructor reads OS and build data,
 * the size of the default display, battery and Bluetooth state, the active network type, and SIM
 * and operator details, calling one private helper per group. Helpers turn empty Android strings
 * into null and unmatched states into fallback codes, so data that is absent reaches the server as
 * null or a fallback value. Nothing is refreshed later; new readings need a new instance.
 */
package ch.dordario.apgconnect.networking;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

@SuppressWarnings("unused")
class DeviceInfo implements ProguardVisible {

  /**
   * Always "android". It is the only final field and is set first in the constructor.
   */
  private final String os;
  private String os_version;
  /**
   * Holds the numeric API level from Build.VERSION.SDK_INT, not a name.
   */
  private Integer system_name;
  private String model;

  private Integer user_interface_idiom; //0 = Phone; 1 = Tablet; -1 Unknown
  private Integer screen_height;
  private Integer screen_width;
  /**
   * A fraction from 0 to 1 computed by getBatteryInformation, not a percentage.
   */
  private Float battery_level;
  private Integer battery_state;
  /**
   * A code from getBluetoothState: 2 when there is no adapter, and 0 for any state outside the
   * four mapped ones.
   */
  private Integer bluetooth_state;
  private String carrier_type; //WIFI, LTE, etc.
  private String carrier_name; //A1, Orange, etc.
  /**
   * The SIM country ISO code, or null when the SIM reports an empty one.
   */
  private String iso_country_code; //Address info
  private String mobile_country_code; //Mobile network info
  private String mobile_network_code; //Mobile network info

  DeviceInfo(Context context) {
    os = "android";
    os_version = Build.VERSION.RELEASE;
    system_name = Build.VERSION.SDK_INT;
    model = Build.MANUFACTURER + " " + Build.MODEL;

    user_interface_idiom = getUserInterfaceIdiom(context); //0 = Smart Phone; 1 = Tablet; -1 Unknown

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // getSize gives the size in pixels for the current rotation, so height and width swap when the
    // device turns.
    Display display = wm.getDefaultDisplay();
    Point outSize = new Point();
    display.getSize(outSize);
    screen_height = outSize.y;
    screen_width = outSize.x;

    // Pair.first is the state code and Pair.second is the 0 to 1 level, which is why the next two
    // lines read them in reverse order.
    Pair<Integer, Float> batteryInformation = getBatteryInformation(context);
    battery_level = batteryInformation.second;
    battery_state = batteryInformation.first;
    bluetooth_state = getBluetoothState();

    // One TelephonyManager supplies the carrier name, the country code and the operator split
    // below.
    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    carrier_type = getCarrierType(context);
    carrier_name = getCarrierName(manager);

    //Address info
    iso_country_code = getCountryCode(manager);

    //Mobile network info
    String networkOperator = manager.getNetworkOperator();
    // The operator string is the 3-digit country code followed by the network code; for example
    // "12345" gives "123" and "45". When the string is empty, both fields stay null.
    if (!TextUtils.isEmpty(networkOperator)) {
      mobile_country_code = networkOperator.substring(0, 3);
      mobile_network_code = networkOperator.substring(3);
    }
  }

  /**
   * Maps an empty SIM country ISO to null, so the server gets JSON null instead of an empty
   * string.
   */
  @Nullable private String getCountryCode(TelephonyManager manager) {
    String countryCode = manager.getSimCountryIso();
    return TextUtils.isEmpty(countryCode) ? null : countryCode;
  }

  private Pair<Integer, Float> getBatteryInformation(Context context) {
    // With a null receiver, registerReceiver returns the last sticky ACTION_BATTERY_CHANGED intent
    // without registering anything, so nothing has to be unregistered.
    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    // Maps the Android battery status to the server's battery state code
    int battery_state = 0;
    // This is -1 when the extra is missing. That value, and any status not matched below, leaves
    // the code at 0.
    int rawBatteryState = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    if (rawBatteryState == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
      battery_state = 1;
    } else if (rawBatteryState == BatteryManager.BATTERY_STATUS_CHARGING) {
      battery_state = 2;
    } else if (rawBatteryState == BatteryManager.BATTERY_STATUS_FULL) {
      battery_state = 3;
    } else if (rawBatteryState == BatteryManager.BATTERY_STATUS_DISCHARGING) {
      battery_state = 4;
    }

    float battery_level;

    int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // Worked example: level 37 on scale 50 gives 74.0 here and 0.74 after the scaling below. If
    // either extra is missing, the fallback of 50.0 becomes 0.5.
    if (batteryLevel != -1 && batteryScale != -1) {
      battery_level = (float) batteryLevel / (float) batteryScale * 100.0f;
    } else {
      battery_level = 50.0f;
    }
    battery_level *= 0.01f; //Value between 0 and 1.
    return new Pair<>(battery_state, battery_level);
  }

  private Integer getBluetoothState() {
    // Stays 0 when the adapter reports a state that none of the cases match.
    Integer bluetoothState = 0;
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // getDefaultAdapter returns null on hardware without Bluetooth, and that case is reported as
    // code 2.
    if (bluetoothAdapter == null) {
      bluetoothState = 2;
    } else {

      int state = bluetoothAdapter.getState();
      switch (state) {
        case BluetoothAdapter.STATE_OFF:
          bluetoothState = 4;
          break;
        case BluetoothAdapter.STATE_TURNING_ON:
          bluetoothState = 7;
          break;
        case BluetoothAdapter.STATE_ON:
          bluetoothState = 5;
          break;
        case BluetoothAdapter.STATE_TURNING_OFF:
          bluetoothState = 6;
          break;
      }
    }
    return bluetoothState;
  }

  private String getCarrierName(TelephonyManager manager) {
    String carrierName = manager.getNetworkOperatorName();
    return TextUtils.isEmpty(carrierName) ? null : carrierName;
  }

  /**
   * Returns "Offline" when there is no active network and "WIFI" for Wi-Fi. Otherwise it returns a
   * label for the network subtype, or "UNKNOWN" for a subtype the switch does not list.
   */
  private String getCarrierType(Context context) {
    final ConnectivityManager connectMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo myNetworkInfo = connectMan.getActiveNetworkInfo();
    String carrierType;

    if (myNetworkInfo != null) {
      if (myNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        carrierType = "WIFI";
      } else {

        // getSubtype is read for every type that is not Wi-Fi, so other transports also go through
        // this switch.
        int networkType = myNetworkInfo.getSubtype();
        switch (networkType) {
          case TelephonyManager.NETWORK_TYPE_GPRS:
            carrierType = "GPRS";
            break;
          case TelephonyManager.NETWORK_TYPE_EDGE:
            carrierType = "Edge";
            break;
          case TelephonyManager.NETWORK_TYPE_UMTS:
            carrierType = "WCDMA";
            break;
          case TelephonyManager.NETWORK_TYPE_CDMA:
            carrierType = "CDMA";
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
            carrierType = "CDMAEVDORev0";
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
            carrierType = "CDMAEVDORevA";
            break;
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            carrierType = "CDMA1x";
            break;
          case TelephonyManager.NETWORK_TYPE_HSDPA:
            carrierType = "HSDPA";
            break;
          case TelephonyManager.NETWORK_TYPE_HSUPA:
            carrierType = "HSUPA";
            break;
          case TelephonyManager.NETWORK_TYPE_HSPA:
            carrierType = "HSPA";
            break;
          case TelephonyManager.NETWORK_TYPE_IDEN:
            carrierType = "IDEN";
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
            carrierType = "CDMAEVDORevB";
            break;
          case TelephonyManager.NETWORK_TYPE_LTE:
            carrierType = "LTE";
            break;
          case TelephonyManager.NETWORK_TYPE_EHRPD:
            carrierType = "eHRPD";
            break;
          case TelephonyManager.NETWORK_TYPE_HSPAP:
            carrierType = "HSPAP";
            break;
          case TelephonyManager.NETWORK_TYPE_GSM:
            carrierType = "GSM";
            break;
          case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            carrierType = "TD_SCDMA";
            break;
          case TelephonyManager.NETWORK_TYPE_IWLAN:
            carrierType = "IWLAN";
            break;
          default:
            carrierType = "UNKNOWN";
        }
      }
    } else {
      carrierType = "Offline";
    }
    return carrierType;
  }

  /**
   * Checks for a tablet first, so large and xlarge screens give 1. An undefined size gives -1, and
   * small or normal sizes give 0.
   */
  private Integer getUserInterfaceIdiom(Context context) {
    Integer device_user_interface_idiom; // 0 = Smart Phone; 1 = Tablet; -1 Unknown
    final Configuration configuration = context.getResources().getConfiguration();
    if (isTablet(configuration)) {
      device_user_interface_idiom = 1; //Tablet;
    } else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED){
      device_user_interface_idiom = -1; //Unknown
    } else {
      device_user_interface_idiom = 0; //Phone (if not a tablet)
    }
    return device_user_interface_idiom;
  }

  /**
   * The mask keeps only the size bits of screenLayout and drops the other layout flags before the
   * comparison. A screen counts as a tablet when that size is large or xlarge.
   */
  private boolean isTablet(Configuration configuration) {
    boolean xlarge = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    boolean large = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 3); //Configuration.SCREENLAYOUT_SIZE_LARGE ==3
    return (xlarge || large);
  }


}
