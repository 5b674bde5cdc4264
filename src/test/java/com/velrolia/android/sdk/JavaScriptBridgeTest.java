/*
 * Checks that the ad page's calls on the JavaScriptBridge reach Android. Each test loads the 4713
 * ad to the page-finished state, then calls the bridge directly, because Robolectric's WebView
 * runs no script. Calls that affect layout are followed by idle, so the main-thread work they post
 * has run before the checks. Calls that start activities are read back through the shadow
 * activity's started-intent queue. Replies sent back to the page are read with lastScript, as the
 * last javascript: url the SDK loaded into the WebView. Picture storing is awaited by polling,
 * since the fetch does not finish within one idle.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import backend.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** The ad page's calls through window.androidBridge reach Android. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test of the class and is stopped in stopServer.
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void adPageCallsReachTheViewTheBrowserIntentsAndListeners() throws Exception {
        AdTestHost host = new AdTestHost();
        AditionView view = loadedAd(host);
        JavaScriptBridge bridge = AdTestHost.bridge(view);
        ViewGroup decor = (ViewGroup) host.activity.getWindow().getDecorView();
        // Bridge sizes are in dp, so a height of 250 is expected as (int) (250 × density) pixels.
        float density = host.activity.getResources().getDisplayMetrics().density;

        // expand moves the view into an overlay on the decor view.
        bridge.expand("{\"width\":320,\"height\":250,\"useCustomClose\":false}", "{\"allowOrientationChange\":true}");
        idle();
        ViewGroup overlay = (ViewGroup) view.getParent();
        assertEquals(decor, overlay.getParent());
        assertEquals((int) (250 * density), view.getLayoutParams().height);
        // While the ad is expanded, the host layout still holds a view with id 100.
        assertNotNull(host.layout.findViewById(100));
        // close puts the view back in the host layout and detaches the overlay.
        bridge.close();
        idle();
        assertEquals(host.layout, view.getParent());
        assertEquals(null, overlay.getParent());

        // resize also moves the ad into an overlay on the decor view, here 100 dp high.
        bridge.resize("{\"width\":300,\"height\":100,\"offsetX\":0,\"offsetY\":0}");
        idle();
        assertEquals(decor, ((ViewGroup) view.getParent()).getParent());
        assertEquals((int) (100 * density), view.getLayoutParams().height);
        bridge.close();
        idle();
        assertEquals(host.layout, view.getParent());

        String landing = "http://127.0.0.1:18080/adserver/files/landing.html";
        // open starts AditionActivity rather than an outside browser. The activity is then built
        // from that intent to check the url it loads and its five control buttons.
        bridge.open(landing);
        idle();
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(AditionActivity.class.getName(), browser.getComponent().getClassName());
        AditionActivity activity = Robolectric.buildActivity(AditionActivity.class, browser).setup().get();
        assertEquals(landing, shadowOf((WebView) activity.findViewById(AditionActivity.WEBVIEW_ID)).getLastLoadedUrl());
        LinearLayout controls = activity.findViewById(AditionActivity.CONTROLS_ID);
        assertEquals(5, controls.getChildCount());
        assertNotNull(((ImageButton) controls.getChildAt(0)).getDrawable());

        bridge.createCalendarEvent("{\"description\":\"Konzert\",\"location\":\"Zürich\",\"start\":\"2027-01-10T20:00:00+0100\"}");
        Intent calendar = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Zürich", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The start 20:00 at +0100 is 19:00 UTC, so the begin time is that instant in epoch
        // milliseconds.
        assertEquals(1799607600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        bridge.sendMail("info@example.com", "Hallo", "Text", false);
        Intent mail = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // makeCall only opens the dialer with the number, through ACTION_DIAL.
        bridge.makeCall("0441234567");
        Intent call = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:0441234567"), call.getData());

        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must be registered with the shadow SensorManager before tiltChange is
        // switched on, or the listener has no sensor to attach to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        bridge.service("tiltChange", true);
        idle();
        // Two readings are sent, and the page must receive the later one, x = 2.5.
        for (float x : new float[] {1.5f, 2.5f}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0f, 9.8f}).build());
        }
        assertTrue(lastScript(view), lastScript(view).contains("fireChangeEvent({ tilt: { x: 2.50000"));

        bridge.service("networkChange", true);
        idle();
        // The connectivity broadcast triggers the network listener enabled by networkChange.
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(lastScript(view), lastScript(view).contains("fireChangeEvent({ network: '"));

        // storePicture needs the storage permission and mounted external storage before it offers
        // to save.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bridge.storePicture("http://127.0.0.1:18080/adserver/files/rectangle_300x250.png");
        // The image is fetched in the background, so the loop waits up to 250 × 20 ms = 5 s for
        // the confirmation dialog.
        for (int step = 0; step < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; step++) {
            idle();
            Thread.sleep(20);
        }
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Store image on SDCard?", shadowOf(offer).getMessage());
        // Confirming the dialog writes the image under Pictures with its url's file name.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/ads/files/rectangle_300x250.png")), Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "Pictures/rectangle_300x250.png").toPath()));
    }

    @Test
    public void calendarDatesAreCheckedAndARecurrenceEndsInUtc() throws Exception {
        AdTestHost host = new AdTestHost();
        AditionView view = loadedAd(host);
        JavaScriptBridge bridge = AdTestHost.bridge(view);

        // A start given as a date only must start no activity and instead send an error event for
        // createEvent back to the page.
        bridge.createEvent("2027-01-10", "Konzert", "Text");
        idle();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(lastScript(view), lastScript(view).contains("'createEvent')"));

        bridge.createCalendarEvent("{\"description\":\"Konzert\",\"start\":\"2027-01-10T20:00:00+0100\","
                + "\"recurrence\":{\"frequency\":\"weekly\",\"expires\":\"2027-03-01T00:00:00+0100\"}}");
        // The expiry 2027-03-01T00:00+0100 becomes 2027-02-28T23:00 UTC, written in the RRULE's
        // UNTIL with a Z suffix.
        assertEquals("FREQ=WEEKLY;UNTIL=20270228T230000Z;",
                shadowOf(host.activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void aPictureThatCannotBeFetchedIsReportedToTheAdPage() throws Exception {
        AdTestHost host = new AdTestHost();
        AditionView view = loadedAd(host);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A missing file makes the fetch fail, which must be reported to the page without any
        // dialog being offered.
        AdTestHost.bridge(view).storePicture("http://127.0.0.1:18080/adserver/files/missing.png");
        // This polls until the error event for storePicture has arrived, at most 250 times, 20 ms
        // apart.
        for (int step = 0; step < 250 && !lastScript(view).contains("'storePicture')"); step++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(lastScript(view), lastScript(view).contains("fireErrorEvent('The picture could not be stored','storePicture')"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** An ad of the stand-in's 4713 unit whose page has finished loading. */
    private static AditionView loadedAd(AdTestHost host) throws Exception {
        AditionView view = host.execute("4713", true);
        AdTestHost.awaitPage(view);
        AdTestHost.finishPage(view);
        return view;
    }

    private static String lastScript(AditionView view) {
        // Robolectric records each loadUrl, so the SDK's javascript: calls to the page show up as
        // the last loaded url.
        return shadowOf(AdTestHost.webView(view)).getLastLoadedUrl();
    }

    private static void idle() {
        // Runs every task already posted to the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
