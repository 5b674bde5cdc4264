// Stand-in for a Kontakt.io Eddystone device as a scan sees it (BLE beacon device SDK). There is no
// radio here: a device exists only when it is made and put in range with ProximityManager.putInRange.
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IEddystoneDevice;

public class EddystoneDevice implements IEddystoneDevice {

    private final String namespace;
    private final String instanceId;
    private final String url;
    private final String address;
    private final int rssi;
    private final int txPower;

    public EddystoneDevice(String namespace, String instanceId, String url, String address, int rssi, int txPower) {
        this.namespace = namespace;
        this.instanceId = instanceId;
        this.url = url;
        this.address = address;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    /**
     * Free-space estimate in metres from the power measured at 1 m and the received power.
     */
    static double distance(int txPower, int rssi) {
        return Math.pow(10d, (txPower - rssi) / 20d);
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String getUrl() {
        return url;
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
        return distance(txPower, rssi);
    }

    @Override
    public String toString() {
        return "EddystoneDevice{" + address + " " + namespace + "/" + instanceId + "}";
    }
}
