// Stand-in for the Kontakt.io ProximityManager (BLE beacon device SDK; no radio here). It keeps its
// scan configuration and spaces; while it scans it reports, on the main thread and once per device
// update interval, the devices that were put in range with putInRange and that match a configured
// region or namespace: onDiscovered the first time a device is seen in a region, onUpdated with all
// of them on every round. There are no devices unless a caller puts them in range.
package com.kontakt.sdk.android.ble.manager;

import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.ble.configuration.ScanConfiguration;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.spaces.SpacesConfiguration;
import com.kontakt.sdk.android.ble.spec.EddystoneFrameType;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ProximityManager {

    private static final List<IBeaconDevice> iBeaconsInRange = new ArrayList<>();
    private static final List<IEddystoneDevice> eddystonesInRange = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScanConfiguration configuration = new ScanConfiguration();
    private final SpacesConfiguration spaces = new SpacesConfiguration();
    private final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());
    private IBeaconListener iBeaconListener;
    private EddystoneListener eddystoneListener;
    private volatile boolean connected;
    private volatile boolean scanning;

    private final Runnable scanRound = new Runnable() {
        @Override
        public void run() {
            reportIBeacons();
            reportEddystones();
            handler.postDelayed(this, configuration.getDeviceUpdateCallbackInterval());
        }
    };

    /**
     * Puts a device in range of every ProximityManager, as if it started advertising nearby.
     */
    public static void putInRange(IBeaconDevice device) {
        synchronized (iBeaconsInRange) {
            iBeaconsInRange.add(device);
        }
    }

    public static void putInRange(IEddystoneDevice device) {
        synchronized (eddystonesInRange) {
            eddystonesInRange.add(device);
        }
    }

    /**
     * Takes every device out of range.
     */
    public static void clearRange() {
        synchronized (iBeaconsInRange) {
            iBeaconsInRange.clear();
        }
        synchronized (eddystonesInRange) {
            eddystonesInRange.clear();
        }
    }

    public ScanConfiguration configuration() {
        return configuration;
    }

    public SpacesConfiguration spaces() {
        return spaces;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    public void setEddystoneListener(EddystoneListener listener) {
        eddystoneListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(final OnServiceReadyListener listener) {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onServiceReady();
                }
            }
        });
    }

    public void disconnect() {
        stopScanning();
        connected = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScanning() {
        if (connected && !scanning) {
            scanning = true;
            handler.post(scanRound);
        }
    }

    public void stopScanning() {
        scanning = false;
        seen.clear();
        handler.removeCallbacks(scanRound);
    }

    private void reportIBeacons() {
        IBeaconListener listener = iBeaconListener;
        if (listener == null) {
            return;
        }
        for (IBeaconRegion region : spaces.getIBeaconRegions()) {
            List<IBeaconDevice> found = new ArrayList<>();
            synchronized (iBeaconsInRange) {
                for (IBeaconDevice device : iBeaconsInRange) {
                    if (matches(region, device)) {
                        found.add(device);
                    }
                }
            }
            for (IBeaconDevice device : found) {
                if (seen.add(region.getIdentifier() + "/" + device.getAddress())) {
                    listener.onIBeaconDiscovered(device, region);
                }
            }
            if (!found.isEmpty()) {
                listener.onIBeaconsUpdated(found, region);
            }
        }
    }

    private void reportEddystones() {
        EddystoneListener listener = eddystoneListener;
        // Namespace and instance ids travel in UID frames.
        if (listener == null || !configuration.isEddystoneFrameTypeEnabled(EddystoneFrameType.UID)) {
            return;
        }
        for (IEddystoneNamespace namespace : spaces.getEddystoneNamespaces()) {
            List<IEddystoneDevice> found = new ArrayList<>();
            synchronized (eddystonesInRange) {
                for (IEddystoneDevice device : eddystonesInRange) {
                    if (matches(namespace, device)) {
                        found.add(device);
                    }
                }
            }
            for (IEddystoneDevice device : found) {
                if (seen.add(namespace.getIdentifier() + "/" + device.getAddress())) {
                    listener.onEddystoneDiscovered(device, namespace);
                }
            }
            if (!found.isEmpty()) {
                listener.onEddystonesUpdated(found, namespace);
            }
        }
    }

    private static boolean matches(IBeaconRegion region, IBeaconDevice device) {
        UUID uuid = device.getProximityUUID();
        return (uuid.equals(region.getProximity()) || uuid.equals(region.getSecureProximity()))
                && (region.getMajor() == -1 || region.getMajor() == device.getMajor())
                && (region.getMinor() == -1 || region.getMinor() == device.getMinor());
    }

    private static boolean matches(IEddystoneNamespace namespace, IEddystoneDevice device) {
        String id = device.getNamespace();
        return (id.equalsIgnoreCase(namespace.getNamespace()) || id.equalsIgnoreCase(namespace.getSecureNamespace()))
                && (namespace.getInstanceId() == null || namespace.getInstanceId().equalsIgnoreCase(device.getInstanceId()));
    }
}
