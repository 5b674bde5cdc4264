/*
 * Checks that, with fine location granted and an Activity in the foreground, the SDK ranges the
 * beacons placed through ProximityManager.putInRange and posts their readings to the
 * event/ibeacon/ and event/eddystone/ endpoints. Request counts are taken before the SDK starts,
 * so only requests at those indexes and later are read. sentMinors merges the minors of every
 * later iBeacon request, so the checks hold however the readings are split into batches. The pause
 * and resume loop then shows that a reading put in range after ranging restarts several times is
 * still sent.
 */
package ch.dordario.apgconnect.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import backend.ApgService;

import ch.dordario.apgconnect.ApgServiceTestBase;
import ch.dordario.apgconnect.ApgTestHost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kontakt.sdk.android.ble.device.BeaconDevice;
import com.kontakt.sdk.android.ble.device.EddystoneDevice;
import com.kontakt.sdk.android.ble.manager.ProximityManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanManagerTest extends ApgServiceTestBase {
    /**
     * Proximity UUID shared by all three seeded iBeacons, so the major and minor values alone tell
     * them apart.
     */
    private static final UUID NEWSROOM = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    /**
     * The service's regions are ranged in the foreground; readings of the devices in them are batched
     * and sent, also after a new foreground restarts ranging while a batch waits.
     */
    @Test
    public void rangedReadingsAreBatchedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before ApgTestHost.setUp, so the permission is in place from the moment the SDK
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Baselines: later reads use these counts as the first index to inspect.
        int iBeaconsBefore = ApgService.received("event/ibeacon/").size();
        int eddystonesBefore = ApgService.received("event/eddystone/").size();
        ApgTestHost.setUp();
        ProximityManager.putInRange(new BeaconDevice(NEWSROOM, 100, 3, "C4:00:00:00:00:03", -61, -59));
        ProximityManager.putInRange(new BeaconDevice(NEWSROOM, 100, 4, "C4:00:00:00:00:04", -75, -59));
        // Same UUID but major 999. Its minor 1 must be absent from the first set of sent minors,
        // which must be exactly {3, 4}.
        ProximityManager.putInRange(new BeaconDevice(NEWSROOM, 999, 1, "C4:00:00:00:09:99", -50, -59));
        ProximityManager.putInRange(new EddystoneDevice("edd1ebeac04e5defa017", "0000000000a1", null, "D8:00:00:00:00:a1", -70, -62));

        // setup() drives the Activity to resumed, which gives the app the foreground that starts
        // ranging.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Waits until at least one new request has reached each endpoint, not for a fixed number.
        ApgTestHost.driveUntil(() -> ApgService.received("event/ibeacon/").size() > iBeaconsBefore
                && ApgService.received("event/eddystone/").size() > eddystonesBefore);

        // First reading of the first new iBeacon request; its fields are compared with the seeded
        // devices.
        JsonObject iBeacon = ApgService.received("event/ibeacon/").get(iBeaconsBefore).getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals(NEWSROOM.toString(), iBeacon.get("uuid").getAsString());
        // False because the readings were taken while the Activity was resumed.
        assertFalse(iBeacon.get("background").getAsBoolean());
        // An exact set comparison, so duplicate readings of one beacon are allowed but any extra
        // minor fails.
        assertEquals(Set.of(3, 4), sentMinors(iBeaconsBefore));
        JsonObject eddystone = ApgService.received("event/eddystone/").get(eddystonesBefore)
                .getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals("0000000000a1", eddystone.get("instance_id").getAsString());

        // A new foreground restarts ranging; four of them across a scan round meet a batch that waits.
        for (int i = 0; i < 4; i++) {
            // Four steps of 250 ms add up to one second, so all four restarts happen while one
            // batch is still open.
            ApgTestHost.advance(Duration.ofMillis(250));
            activity.pause().stop();
            activity.start().resume();
        }
        // Put in range only after the restarts. Waiting for minor 5 proves that ranging and
        // batching still work after them.
        ProximityManager.putInRange(new BeaconDevice(NEWSROOM, 100, 5, "C4:00:00:00:00:05", -66, -59));
        ApgTestHost.driveUntil(() -> sentMinors(iBeaconsBefore).contains(5));
    }

    /**
     * Union of the minors of every reading in each iBeacon request from index `from` to the
     * current end. The set removes readings that repeat across batches.
     */
    private static Set<Integer> sentMinors(int from) {
        Set<Integer> minors = new HashSet<>();
        for (JsonObject request : ApgService.received("event/ibeacon/").subList(from, ApgService.received("event/ibeacon/").size())) {
            for (JsonElement reading : request.getAsJsonArray("payload")) {
                minors.add(reading.getAsJsonObject().get("minor").getAsInt());
            }
        }
        return minors;
    }
}
