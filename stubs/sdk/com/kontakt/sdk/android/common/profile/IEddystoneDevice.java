// Stand-in for the Kontakt.io SDK Eddystone device type (BLE beacon device SDK): what a scan saw of
// one Eddystone. Devices are put in range through ProximityManager.putInRange.
package com.kontakt.sdk.android.common.profile;

public interface IEddystoneDevice {
    String getNamespace();
    String getInstanceId();
    String getUrl();
    String getAddress();
    int getRssi();
    int getTxPower();
    double getDistance();
}
