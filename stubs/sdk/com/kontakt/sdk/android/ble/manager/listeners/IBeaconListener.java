// Stand-in for the Kontakt.io SDK iBeacon listener (BLE beacon device SDK).
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

public interface IBeaconListener {
    void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region);
    void onIBeaconsUpdated(List<IBeaconDevice> ibeacons, IBeaconRegion region);
}
