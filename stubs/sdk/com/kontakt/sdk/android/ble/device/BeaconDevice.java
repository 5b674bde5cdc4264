// Stand-in for a Kontakt.io iBeacon device as a scan sees it (BLE beacon device SDK). There is no
// radio here: a device exists only when it is made and put in range with ProximityManager.putInRange.
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.util.UUID;

public class BeaconDevice implements IBeaconDevice {

    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final String address;
    private final int rssi;
    private final int txPower;

    public BeaconDevice(UUID proximityUUID, int major, int minor, String address, int rssi, int txPower) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.address = address;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    @Override
    public UUID getProximityUUID() {
        return proximityUUID;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public int getTxPower() {
        return txPower;
    }

    @Override
    public double getDistance() {
        return EddystoneDevice.distance(txPower, rssi);
    }

    @Override
    public String toString() {
        return "BeaconDevice{" + address + " " + proximityUUID + " " + major + "/" + minor + "}";
    }
}
