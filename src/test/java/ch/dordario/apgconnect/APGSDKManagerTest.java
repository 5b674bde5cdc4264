/*
 * Robolectric tests that run APGSDKManager through ApgTestHost and check what reaches ApgService
 * under "sdk/initialize/" and "sdk/keywords/". Each test first counts the requests already
 * recorded and reads from that index on, so calls from earlier tests do not count. Sessions are
 * tied to the app entering the foreground, keywords reach both AdManager and its listener, and the
 * ids the SDK reports match those in its requests.
 */
package ch.dordario.apgconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import backend.ApgService;

import ch.dordario.apgconnect.ad.AdManager;
import ch.dordario.apgconnect.ad.IKeywordsListener;
import ch.dordario.apgconnect.storage.PreferenceStore;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class APGSDKManagerTest extends ApgServiceTestBase {
    @Test
    public void setupStartsASessionAndALaterForegroundANewOne() throws Exception {
        Application app = ApgTestHost.setUp();
        // Requests recorded before this test are skipped by indexing from here.
        int before = ApgService.received("sdk/initialize/").size();
        // setup runs create, start and resume, which brings the app to the foreground and makes
        // the SDK ask for an initialize call.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Waits for the reply as well as the request, since the user id is only known once the
        // reply is stored.
        ApgTestHost.driveUntil(() -> ApgService.received("sdk/initialize/").size() == before + 1
                && APGSDKManager.getUserID(app) != null);
        String firstSession = session(ApgService.received("sdk/initialize/").get(before));
        assertEquals(APGSDKManager.getSessionID(), firstSession);
        assertTrue(APGSDKManager.getUserID(app).startsWith("apg-"));
        // The config stored from the initialize reply has iBeacon scanning enabled.
        assertTrue(new PreferenceStore(app).ibeaconValue().get().isEnabled());

        // A stop followed by a start is a trip to the background and back, which must send a
        // second initialize with a new session id.
        activity.pause().stop();
        activity.start().resume();
        ApgTestHost.driveUntil(() -> ApgService.received("sdk/initialize/").size() == before + 2);
        String secondSession = session(ApgService.received("sdk/initialize/").get(before + 1));
        assertNotEquals(firstSession, secondSession);
        assertEquals(APGSDKManager.getSessionID(), secondSession);
    }

    /**
     * An activity that a closed dialog activity uncovers resumes without a start: the app stays in
     * front. Another app's dialog over it past the background check ends the session; the resume starts one.
     */
    @Test
    public void anActivityResumedWithoutAStartKeepsTheAppInFront() throws Exception {
        ApgTestHost.setUp();
        int before = ApgService.received("sdk/initialize/").size();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ApgTestHost.driveUntil(() -> ApgService.received("sdk/initialize/").size() == before + 1);
        String session = APGSDKManager.getSessionID();

        // The activity is paused but not stopped while a second activity covers it. That one is
        // then paused, the first resumes without a start, and the cover is destroyed.
        activity.pause();
        ActivityController<Activity> dialog = Robolectric.buildActivity(Activity.class).setup();
        dialog.pause();
        activity.resume();
        dialog.stop().destroy();
        // Three clock seconds after that, the session is unchanged.
        ApgTestHost.advance(Duration.ofSeconds(3));
        assertEquals(session, APGSDKManager.getSessionID());

        // Now no activity is resumed for three clock seconds. The later resume must bring a second
        // initialize, whose session id becomes current.
        activity.pause();
        ApgTestHost.advance(Duration.ofSeconds(3));
        activity.resume();
        ApgTestHost.driveUntil(() -> ApgService.received("sdk/initialize/").size() == before + 2);
        assertEquals(session(ApgService.received("sdk/initialize/").get(before + 1)), APGSDKManager.getSessionID());
    }

    @Test
    public void keywordsFromTheKeywordCallReachTheAdManagerAndItsListener() throws Exception {
        Application app = ApgTestHost.setUp();
        AdManager adManager = new AdManager(app);
        AtomicReference<Set<String>> told = new AtomicReference<>();
        // The listener only records the set it is told, so the test can check what arrived.
        IKeywordsListener listener = told::set;
        adManager.setKeywordsListener(listener);
        int before = ApgService.received("sdk/keywords/").size();
        Robolectric.buildActivity(Activity.class).setup();
        // Moves the clock 15 seconds before waiting, so a keywords call scheduled on the clock can
        // come due.
        ApgTestHost.advance(Duration.ofSeconds(15));
        ApgTestHost.driveUntil(() -> ApgService.received("sdk/keywords/").size() > before && told.get() != null);

        // Compared as sets, so order does not matter. The listener and getKeywords must both hold
        // exactly these four.
        Set<String> expected = new HashSet<>(Arrays.asList("news", "switzerland", "sports", "digital"));
        assertEquals(expected, told.get());
        assertEquals(expected, adManager.getKeywords());
    }

    @Test
    public void targetingIdsAreThoseTheServiceKnows() throws Exception {
        Application app = ApgTestHost.setUp();
        int before = ApgService.received("sdk/initialize/").size();
        // Waits only for the user id. The advertising id comes through its own callback below.
        ApgTestHost.driveUntil(() -> APGSDKManager.getUserID(app) != null);
        AtomicReference<String> advertisingId = new AtomicReference<>();
        APGSDKManager.getAdvertisingIdentifier(app, advertisingId::set);
        ApgTestHost.driveUntil(() -> advertisingId.get() != null);

        JsonObject request = ApgService.received("sdk/initialize/").get(before);
        assertEquals(ApgTestHost.TOKEN, APGSDKManager.getAPIToken());
        assertEquals(session(request), APGSDKManager.getSessionID());
        // The advertising id handed to the callback is the one the first initialize request
        // carried in its user object.
        assertEquals(request.getAsJsonObject("user").get("advertising_id").getAsString(), advertisingId.get());
    }

    private static String session(JsonObject request) {
        return request.get("session_id").getAsString();
    }
}
