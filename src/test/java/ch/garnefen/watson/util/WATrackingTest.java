/*
 * A single Robolectric test runs the start-up path from the loading screen to the front against
 * StandInServer and checks that the front view reaches three trackers: a WEMF pixel request
 * recorded by AppApi, a Google Analytics screen hit, and a Collector event. The server is started
 * once for the class and stopped after it.
 */
package ch.garnefen.watson.util;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;

import com.dudagroup.collector.Collector;
import com.google.android.gms.analytics.Tracker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import backend.AppApi;
import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.start;
import static ch.garnefen.watson.AppTestSupport.startNext;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WATrackingTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void frontViewGoesToAnalyticsWemfAndCollector() throws Exception {
        // A fresh process state, device setup and a returning user are set up before the loading
        // screen starts, so the front follows it.
        AppTestSupport.newProcess();
        AppTestSupport.prepareDevice();
        AppTestSupport.returningUser();
        start(WAViewControllerLoadingScreen.class, null);
        startNext(WAViewControllerFront.class);
        waitFor("the WEMF pixel", () -> !AppApi.pixelHits().isEmpty());
        // The first pixel hit must go to the phone WEMF endpoint, and the failure message lists
        // all hits.
        assertTrue(AppApi.pixelHits().toString(), AppApi.pixelHits().get(0).startsWith("/api/1.0/wemf/phone?d="));

        // tracker is a private static field, read by reflection with null as the instance.
        Field field = WAGoogleAnalytics.class.getDeclaredField("tracker");
        field.setAccessible(true);
        Map<String, String> screen = null;
        // Keeps the last hit whose &cd is Front. If there is none, screen stays null and the test
        // fails on the next line.
        for (Map<String, String> hit : ((Tracker) field.get(null)).getHits()) {
            screen = "Front".equals(hit.get("&cd")) ? hit : screen;
        }
        assertEquals("UA-00000000-1", screen.get("&tid"));
        // Custom dimension 12 must carry the platform name android.
        assertEquals("android", screen.get("&cd12"));

        Collector.Event frontView = null;
        // Keeps the last front.view event. Only the presence of the tag and device keys is
        // checked, not their values.
        for (Collector.Event event : Collector.getSharedCollector().getCollectedEvents()) {
            frontView = "front.view".equals(event.name) ? event : frontView;
        }
        assertTrue(frontView.properties.containsKey("tag"));
        assertTrue(frontView.properties.containsKey("device"));
    }
}
