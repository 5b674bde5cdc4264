// Stand-in for the Kontakt.io SDK Eddystone listener (BLE beacon device SDK).
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.List;

public interface EddystoneListener {
    void onEddystoneDiscovered(IEddystoneDevice eddystone, IEddystoneNamespace namespace);
    void onEddystonesUpdated(List<IEddystoneDevice> eddystones, IEddystoneNamespace namespace);
}
