// Stand-in for the Kontakt.io SDK scan configuration (BLE beacon device SDK): keeps the settings a
// ProximityManager scans with. The device update interval paces the listener callbacks.
package com.kontakt.sdk.android.ble.configuration;

import com.kontakt.sdk.android.ble.spec.EddystoneFrameType;

import java.util.Collection;
import java.util.EnumSet;

public class ScanConfiguration {

    private boolean monitoringEnabled = true;
    private EnumSet<EddystoneFrameType> eddystoneFrameTypes = EnumSet.allOf(EddystoneFrameType.class);
    private long deviceUpdateCallbackInterval = 3000L;
    private ScanMode scanMode = ScanMode.BALANCED;
    private ScanPeriod scanPeriod = ScanPeriod.RANGING;

    public ScanConfiguration monitoringEnabled(boolean enabled) {
        monitoringEnabled = enabled;
        return this;
    }

    public ScanConfiguration eddystoneFrameTypes(Collection<EddystoneFrameType> frameTypes) {
        eddystoneFrameTypes = EnumSet.copyOf(frameTypes);
        return this;
    }

    public ScanConfiguration deviceUpdateCallbackInterval(long intervalMillis) {
        deviceUpdateCallbackInterval = intervalMillis;
        return this;
    }

    public ScanConfiguration scanMode(ScanMode mode) {
        scanMode = mode;
        return this;
    }

    public ScanConfiguration scanPeriod(ScanPeriod period) {
        scanPeriod = period;
        return this;
    }

    public long getDeviceUpdateCallbackInterval() {
        return deviceUpdateCallbackInterval;
    }

    public boolean isEddystoneFrameTypeEnabled(EddystoneFrameType frameType) {
        return eddystoneFrameTypes.contains(frameType);
    }
}
