// Stand-in for the Kontakt.io SDK iBeacon device type (BLE beacon device SDK): what a scan saw of one
// iBeacon. Devices are put in range through ProximityManager.putInRange.
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

public interface IBeaconDevice {
    UUID getProximityUUID();
    int getMajor();
    int getMinor();
    String getAddress();
    int getRssi();
    int getTxPower();
    double getDistance();
}
