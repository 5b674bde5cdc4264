/*
 * Checks GPS reports to event/gps/ for each location mode that a stored config can select.
 * startSdk starts the SDK under a resumed Activity and waits until PreferenceStore holds a gps
 * config of the expected mode and a user ID exists. Each test then advances the ApgTestHost clock
 * by the mode's delays and feeds fixes through the shadow LocationManager. Mode 1 repeats the last
 * known location, mode 2 sends the most accurate fix of a timed scan, and a scan time of -1 sends
 * the first fresh fix. fix stamps each Location with the current clocks.
 */
package ch.dordario.apgconnect.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import backend.ApgService;

import ch.dordario.apgconnect.APGSDKManager;
import ch.dordario.apgconnect.ApgServiceTestBase;
import ch.dordario.apgconnect.ApgTestHost;
import ch.dordario.apgconnect.storage.PreferenceStore;
import ch.dordario.apgconnect.storage.SharedStore;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest extends ApgServiceTestBase {
    /** With coarse permission the service asks for mode 1: the last known location every 60 s. */
    @Test
    public void lastKnownLocationIsReportedAgainEachDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Set before the SDK starts, so this network fix is already the last known location that
        // mode 1 reports.
        shadowOf(locationManager(app)).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.3769, 8.5417, 40f));
        int before = ApgService.received("event/gps/").size();

        startSdk(app, 1);
        // After the first 60 s delay one report is due. A second 60 s must bring another, which
        // shows the report repeats.
        ApgTestHost.advance(Duration.ofSeconds(60));
        ApgTestHost.driveUntil(() -> ApgService.received("event/gps/").size() == before + 1);
        ApgTestHost.advance(Duration.ofSeconds(60));
        ApgTestHost.driveUntil(() -> ApgService.received("event/gps/").size() == before + 2);

        // Reads the second report (index before + 1), so the repeated report is the one whose
        // coordinates are checked.
        JsonObject payload = ApgService.received("event/gps/").get(before + 1).getAsJsonObject("payload");
        assertEquals(47.3769, payload.get("latitude").getAsDouble(), 1e-9);
        assertEquals(8.5417, payload.get("longitude").getAsDouble(), 1e-9);
    }

    /** With fine permission the service asks for mode 2: a 10 s scan after 70 s, whose most accurate fix is sent. */
    @Test
    public void continuousScanSendsItsMostAccurateFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        int before = ApgService.received("event/gps/").size();

        startSdk(app, 2);
        // Stops one second before the 70 s mark. The wait for a GPS listener marks the start of
        // the scan, so no fix is fed before the scan can receive it.
        ApgTestHost.advance(Duration.ofSeconds(69));
        ApgTestHost.driveUntil(() -> !shadowOf(locationManager(app)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Three fixes one second apart, with accuracies of 30, 5 and 12 m.
        shadowOf(locationManager(app)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.9480, 7.4474, 30f));
        ApgTestHost.advance(Duration.ofSeconds(1));
        shadowOf(locationManager(app)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.9481, 7.4475, 5f));
        ApgTestHost.advance(Duration.ofSeconds(1));
        shadowOf(locationManager(app)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.9483, 7.4477, 12f));
        // Ten more seconds end the 10 s scan window, which allows its single report to be sent.
        ApgTestHost.advance(Duration.ofSeconds(10));
        ApgTestHost.driveUntil(() -> ApgService.received("event/gps/").size() == before + 1);

        List<JsonObject> sent = ApgService.received("event/gps/");
        JsonObject payload = sent.get(before).getAsJsonObject("payload");
        // Of 30, 5 and 12, the value 5 is the smallest, so the middle fix wins. Its latitude
        // 46.9481 shows that the last fix (46.9483) was not used.
        assertEquals(5.0, payload.get("horizontal_accuracy").getAsDouble(), 1e-6);
        assertEquals(46.9481, payload.get("latitude").getAsDouble(), 1e-9);
    }

    /** With a scan time of -1 the scan waits for one fresh fix and sends it, not the last known location. */
    @Test
    public void singleUpdateScanSendsAFreshFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A last known fix at different coordinates, so the assertion can tell it apart from the
        // fresh GPS fix.
        shadowOf(locationManager(app)).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.3769, 8.5417, 40f));
        int before = ApgService.received("event/gps/").size();

        startSdk(app, 2);
        // Once the keyword call 15 s after the start is answered, a stored config of one update replaces the service's.
        ApgTestHost.advance(Duration.ofSeconds(15));
        // The extra second puts the write below after the keyword reply, which by the comment
        // above would otherwise replace this config.
        ApgTestHost.advance(Duration.ofSeconds(1));
        // Mode 2 with scan_time -1 and a 60 s delay. The service then waits for one fix instead of
        // a timed window.
        new SharedStore(app, true).putString("gps", "{\"enabled\":true,\"mode\":2,\"accuracy_priority\":3,"
                + "\"distance_filter\":-1,\"scan_time\":-1,\"delay_time\":60,\"filter_time\":120}");
        // The 60 s delay of the written config, after which the single-update scan registers its
        // GPS listener.
        ApgTestHost.advance(Duration.ofSeconds(60));
        ApgTestHost.driveUntil(() -> !shadowOf(locationManager(app)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locationManager(app)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.9481, 7.4475, 5f));
        ApgTestHost.driveUntil(() -> ApgService.received("event/gps/").size() > before);

        JsonObject payload = ApgService.received("event/gps/").get(before).getAsJsonObject("payload");
        // 46.9481 is the GPS fix. The network location would give 47.3769.
        assertEquals(46.9481, payload.get("latitude").getAsDouble(), 1e-9);
    }

    /**
     * Both conditions must hold. Per the comment inside, the mode alone can match while saving
     * still continues, and the user ID shows that the reply is fully stored.
     */
    private static void startSdk(Application app, int expectedMode) throws Exception {
        ApgTestHost.setUp();
        Robolectric.buildActivity(Activity.class).setup();
        // The user ID is saved last, after the configs whose listeners are then on their way.
        ApgTestHost.driveUntil(() -> new PreferenceStore(app).gpsValue().get().getMode() == expectedMode
                && APGSDKManager.getUserID(app) != null);
    }

    private static LocationManager locationManager(Application app) {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Stamps the fix with the current wall clock and elapsed-realtime clock, so it carries the
     * time at which it was fed.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
