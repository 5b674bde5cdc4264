/*
 * Runs the beacon scanner through low-power monitoring and timed ranging windows for iBeacon and
 * Eddystone regions, driven by stored configs and by foreground and background switches. Config
 * changes register SDK listeners and push regions, then refreshScanState recomputes window
 * lengths. A discovery while monitoring opens a ranging window on the manager's handler; during
 * ranging, updates are mapped to readings and batched to result handlers. When the window ends the
 * scanner stops in the foreground or returns to monitoring in the background, with scanState as
 * the gate every path reads and sets.
 */
package ch.dordario.apgconnect.beacons;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.dordario.apgconnect.BaseServiceManager;
import ch.dordario.apgconnect.beacon.adapter.EddystoneAdapter;
import ch.dordario.apgconnect.beacon.adapter.IBeaconAdapter;
import ch.dordario.apgconnect.beacon.adapter.ResultHandler;
import ch.dordario.apgconnect.events.EventKind;
import ch.dordario.apgconnect.location.LocationProvider;
import ch.dordario.apgconnect.networking.beacon.EddystoneReading;
import ch.dordario.apgconnect.networking.beacon.IBeaconReading;
import ch.dordario.apgconnect.storage.PreferenceStore;
import ch.dordario.apgconnect.storage.PreferenceValue;
import ch.dordario.apgconnect.storage.ValueListener;
import ch.dordario.apgconnect.util.DelayedBatcher;
import ch.dordario.apgconnect.util.SdkLog;
import ch.dordario.apgconnect.util.mapping.ListMapper;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.ble.spec.EddystoneFrameType;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static ch.dordario.apgconnect.util.SdkLog.LogCategory.BEACONS;

public class BeaconScanManager extends BaseServiceManager {

    private final PreferenceValue<BeaconScanConfig> iBeaconConfigSource;
    private final PreferenceValue<EddystoneConfig> eddystoneConfigSource;
    // Threading
    private final DelayedBatcher<IBeaconReading> iBeaconBuffer;
    private final DelayedBatcher<EddystoneReading> eddystoneBuffer;
    /**
     * Adapters passed to ListMapper to turn SDK devices into readings; setActive hands them the
     * active flag.
     */
    private IBeaconAdapter iBeaconFilter;
    private EddystoneAdapter eddystoneFilter;
    private ProximityManager proximityManager;

    /**
     * Both configs start disabled, so the first update with an enabled config counts as a switch
     * on and registers the SDK listener.
     */
    private EddystoneConfig eddystoneConfig = new EddystoneConfig();

    private BeaconScanConfig iBeaconConfig = new BeaconScanConfig();

    /**
     * Chooses which window length currentScanInterval returns and whether onRangingFinished stops
     * scanning or returns to monitoring.
     */
    private boolean active = true;

    // 0 = idle, 1 = monitoring, 2 = ranging
    private int scanState = 0;

    /**
     * Largest foreground ranging time over both configs, in seconds; -1 until computeScanTimes
     * runs.
     */
    private int monitoringInterval = -1;

    /**
     * Largest background ranging time over both configs, in seconds.
     */
    private int rangingInterval = -1;

    public BeaconScanManager(Context context, Looper looper) {
        super(context, looper);

        this.proximityManager = ProximityManagerFactory.create(context);

        PreferenceStore store = new PreferenceStore(context);
        iBeaconConfigSource = store.ibeaconValue();
        eddystoneConfigSource = store.eddystoneValue();

        // iBeacon feeds. The batchers post their flush on their own Handler, since
        // scheduleRangingCycle clears this manager's one.
        iBeaconBuffer = new DelayedBatcher.Builder<IBeaconReading>()
                .setHandler(new Handler(looper))
                .setDelay(TimeUnit.SECONDS, 1L)
                .setConsumer(new ResultHandler(EventKind.iBEACON, this))
                .build();

        // Eddystone feeds
        eddystoneBuffer = new DelayedBatcher.Builder<EddystoneReading>()
                .setHandler(new Handler(looper))
                .setDelay(TimeUnit.SECONDS, 1L)
                .setConsumer(new ResultHandler(EventKind.EDDYSTONE, this))
                .build();

        iBeaconFilter = new IBeaconAdapter();
        eddystoneFilter = new EddystoneAdapter();
    }

    private boolean getIsActive() {
        return active;
    }

    @Override
    public void onInitialize() {
        // Stored configs are applied before the listeners are set; each update ends in
        // refreshScanState, so the scan state is worked out twice here.
        updateEddystoneConfig(eddystoneConfigSource.get());
        updateIBeaconConfig(iBeaconConfigSource.get());

        // Turns off the SDK's monitoring setting and limits Eddystone frames to UID, URL and TLM.
        proximityManager.configuration()
                .monitoringEnabled(false)
                .eddystoneFrameTypes(EnumSet.of(EddystoneFrameType.UID, EddystoneFrameType.URL, EddystoneFrameType.TLM));

        iBeaconConfigSource.setListener(new ValueListener<BeaconScanConfig>() {
            @Override
            public void onChanged(BeaconScanConfig config) {
                updateIBeaconConfig(config);
            }
        });

        eddystoneConfigSource.setListener(new ValueListener<EddystoneConfig>() {
            @Override
            public void onChanged(EddystoneConfig config) {
                updateEddystoneConfig(config);
            }
        });
    }

    private void setActive(boolean active) {
        this.active = active;

        iBeaconFilter.setBackground(this.active);
        eddystoneFilter.setBackground(this.active);
    }

    @Override
    public void onForeground() {
        // active must be set first, because scheduleRangingCycle reads it to pick the window
        // length.
        setActive(true);
        scheduleRangingCycle();
    }

    @Override
    public void onBackground() {
        // A ranging callback still queued on the handler stays queued; when it fires it sees the
        // inactive state and calls restartScan again.
        setActive(false);
        restartScan();
    }

    /**
     * The SDK listener is added only on a disabled-to-enabled switch, so repeated updates keep the
     * same one; namespaces are pushed on every enabled update, and disabling removes the listener.
     */
    private void updateEddystoneConfig(final EddystoneConfig newConfig) {
        boolean newEnabled = newConfig.isEnabled();
        boolean wasEnabled = eddystoneConfig.isEnabled();

        // The new config is stored before refreshScanState, which reads both configs.
        eddystoneConfig = newConfig;

        if (!wasEnabled && newEnabled) {
            proximityManager.setEddystoneListener(createEddystoneListener());
        }

        if (newEnabled) {
            Collection<IEddystoneNamespace> namespaces = newConfig.getEddystoneNamespaces();
            proximityManager.spaces().eddystoneNamespaces(namespaces);
        }
        else {
            proximityManager.setEddystoneListener(null);
        }

        refreshScanState();
    }

    /**
     * Same steps as updateEddystoneConfig, for iBeacon regions.
     */
    private void updateIBeaconConfig(final BeaconScanConfig newConfig) {
        boolean newEnabled = newConfig.isEnabled();
        boolean oldEnabled = iBeaconConfig.isEnabled();

        iBeaconConfig = newConfig;

        if (!oldEnabled && newEnabled) {
            // Register handler
            proximityManager.setIBeaconListener(createIBeaconListener());
        }

        if (newEnabled) {
            // Building the regions parses each entry's uuid, so a malformed one throws here.
            Set<IBeaconRegion> regions = newConfig.getBeaconRegions();
            proximityManager.spaces().iBeaconRegions(regions);
        }
        else {
            proximityManager.setIBeaconListener(null);
        }

        refreshScanState();
    }

    /**
     * Discoveries matter only while monitoring; range updates are mapped and batched only while
     * ranging and are dropped in any other state.
     */
    private EddystoneListener createEddystoneListener() {
        return new SimpleEddystoneListener() {
            @Override
            public void onEddystoneDiscovered(IEddystoneDevice eddystone, IEddystoneNamespace namespace) {
                SdkLog.debug(BEACONS, "Eddystone entered: " + eddystone.toString());
                onDeviceDiscovered();
            }

            @Override
            public void onEddystonesUpdated(List<IEddystoneDevice> eddystones, IEddystoneNamespace namespace) {


                SdkLog.debug(BEACONS, "Eddystone ranged: " + eddystones.toString());

                if (scanState == 2) {
                    final List<EddystoneReading> mapped = ListMapper.map(eddystones, eddystoneFilter);

                    eddystoneBuffer.add(mapped);
                }
            }
        };
    }

    /**
     * Works like the Eddystone listener: discoveries may open a ranging window, and updates are
     * batched only in state 2.
     */
    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                SdkLog.debug(BEACONS, "iBeacons entered: " + region.toString());
                onDeviceDiscovered();
            }

            @Override
            public void onIBeaconsUpdated(final List<IBeaconDevice> ibeacons, IBeaconRegion region) {

                SdkLog.debug(BEACONS, "iBeacons ranged: " + ibeacons.toString());

                if (scanState == 2) {
                    final List<IBeaconReading> mapped = ListMapper.map(ibeacons, iBeaconFilter);

                    iBeaconBuffer.add(mapped);
                }
            }
        };
    }

    private void onDeviceDiscovered() {
        // Only the monitoring state starts a cycle, so discoveries during ranging do not reset the
        // running window.
        if (scanState == 1) {
            scheduleRangingCycle();
        }
    }

    /* Internals */
    private void onRangingFinished() {
        // Called by the delayed callback that scheduleRangingCycle posts when the window ends.
        SdkLog.debug(BEACONS, "Did finish ranging");

        if (getIsActive()) {
            // In the foreground, scanning stops until the next ranging cycle.
            stopRangingScan();
        }
        else {
            // In the background, fall back to low-power monitoring.
            restartScan();
        }
    }

    private void refreshScanState() {
        // Window lengths are recomputed first so any cycle started below uses the new config. In
        // the background nothing is started here; with both configs disabled the scanner is
        // stopped and disconnected.
        computeScanTimes();

        if (hasConfiguredRegions()) {
            if (getIsActive()) {
                scheduleRangingCycle();
            }
        }
        else {
            disconnectScanner();
        }
    }

    private int currentScanInterval() {
        // Active uses the foreground maximum, inactive the background maximum; for example
        // foreground times 10 for iBeacon and 20 for Eddystone give a 20 s window while active.
        return getIsActive() ? monitoringInterval : rangingInterval;
    }

    private boolean hasConfiguredRegions() {
        // Counts enabled flags only, so an enabled config with no regions still counts and the
        // scanner is not disconnected.
        return iBeaconConfig.isEnabled() || eddystoneConfig.isEnabled();
    }

    private void stopRangingScan() {
        // Idle state makes both listeners ignore discoveries and updates until monitoring or
        // ranging is set again.
        scanState = 0;

        if (proximityManager.isScanning()) {
            proximityManager.stopScanning();
        }
    }

    private void computeScanTimes() {
        // Each getter returns the maximum over that config's regions, or -1 when it has none,
        // whether or not the config is enabled. Example: iBeacon background times 30 and 60 plus
        // any Eddystone region give max(60, 0) = 60; with no regions anywhere both intervals are
        // -1.
        final int iBeaconForeground = iBeaconConfig.getForegroundRangingTime();
        final int iBeaconBackground = iBeaconConfig.getBackgroundRangingTime();
        final int eddystoneForeground = eddystoneConfig.getForegroundRangingTime();
        final int eddystoneBackground = eddystoneConfig.getBackgroundRangingTime();

        monitoringInterval = Math.max(iBeaconForeground, eddystoneForeground);
        rangingInterval = Math.max(iBeaconBackground, eddystoneBackground);
    }

    /* Helpers */
    private void startScanningIfNeeded() {
        // Starts at once when connected and not scanning; when not connected and location
        // permission is granted, it connects and starts in the ready callback. Otherwise, for
        // example without permission, nothing happens.
        if (hasConfiguredRegions()) {
            if (proximityManager.isConnected() && !proximityManager.isScanning()) {
                proximityManager.startScanning();
            }
            else if (!proximityManager.isConnected() && LocationProvider.hasLocationPermission(getContext())) {
                proximityManager.connect(new OnServiceReadyListener() {
                    @Override
                    public void onServiceReady() {
                        proximityManager.startScanning();
                    }
                });

            }
        }
    }

    private void restartScan() {
        // The scanner configuration is switched to monitoring before scanning is started.
        startMonitoring();
        startScanningIfNeeded();
    }

    private void scheduleRangingCycle() {
        // A window length of 0 or -1 leaves scanState and the scanner as they are.
        final long delay = currentScanInterval();

        if (delay > 0) {
            // Cancel any remaining callbacks
            getHandler().removeCallbacksAndMessages(null);
            startRanging();
            startScanningIfNeeded();

            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    onRangingFinished();
                }
            };

            // The interval is in seconds; for example 20 becomes 20000 ms.
            getHandler().postDelayed(callback, TimeUnit.SECONDS.toMillis(delay));
        }
    }

    private void disconnectScanner() {
        // Stops scanning and sets idle state before disconnecting; startScanningIfNeeded connects
        // again when it next runs with permission.
        stopRangingScan();
        proximityManager.disconnect();
    }

    private void startMonitoring() {
        SdkLog.debug(BEACONS, "Start monitoring");

        // Monitoring state lets a discovery start ranging and makes the listeners drop range
        // updates.
        this.scanState = 1;

        // Low-power monitoring with a 2 s device update interval.
        this.proximityManager.configuration()
                .deviceUpdateCallbackInterval(2000L)
                .scanMode(ScanMode.LOW_POWER)
                .scanPeriod(ScanPeriod.MONITORING);
    }

    private void startRanging() {
        SdkLog.debug(BEACONS, "Start ranging");

        // Ranging state lets the listeners batch range updates.
        this.scanState = 2;

        // Modify scanner configuration for ranging.
        this.proximityManager.configuration()
                .deviceUpdateCallbackInterval(500L)
                .scanMode(ScanMode.BALANCED)
                .scanPeriod(ScanPeriod.RANGING);
    }
}
