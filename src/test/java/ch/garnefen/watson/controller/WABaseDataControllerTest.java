/*
 * Starts the loading screen in a new process and checks the footer names read from
 * WASettings.menuFooterItems and one translation. The first test sees the bundled base data, lets
 * the main looper run for 40 minutes of clock time, and waits until the StandInServer's data adds
 * "AGB"; a second start must then show the four-entry list. The second test clears the Android ID
 * and expects the same refresh. One server serves the whole class: it is started before the tests
 * and stopped after them.
 */
package ch.garnefen.watson.controller;

import android.os.Looper;
import android.provider.Settings;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WABaseDataControllerTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Keeps the footer items' order, so the assertions check both the entries and their sequence.
     */
    private static List<String> footer() {
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> item : WASettings.menuFooterItems) {
            names.add(item.get("name"));
        }
        return names;
    }

    private static void appStart() {
        // newProcess runs before each activity start, so the second start in the first test sees
        // only what the first one saved.
        AppTestSupport.newProcess();
        Robolectric.buildActivity(WAViewControllerLoadingScreen.class).setup();
    }

    @Test
    public void bundledBaseDataAtStartIsRefreshedFromTheServerAndKeptForTheNextStart() {
        AppTestSupport.prepareDevice();
        AppTestSupport.returningUser();
        appStart();
        assertEquals(List.of("Impressum", "Datenschutz", "Kontakt"), footer());
        assertEquals("Schliessen", Translate.translate("close"));

        // Advances the main looper's clock so work the start scheduled with a delay can run;
        // waitFor then polls until the footer holds AGB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40));
        waitFor("the base data from the server", () -> footer().contains("AGB"));

        // After the new process the list comes only from what the refresh stored, with AGB between
        // Datenschutz and Kontakt.
        appStart();
        assertEquals(List.of("Impressum", "Datenschutz", "AGB", "Kontakt"), footer());
    }

    @Test
    public void aDeviceWithoutAnAndroidIdStillStartsAndRefreshesTheBaseData() {
        AppTestSupport.prepareDevice();
        AppTestSupport.returningUser();
        // A null ANDROID_ID leaves the device without an ID; the test only requires that start and
        // refresh still complete.
        Settings.Secure.putString(AppTestSupport.app().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        appStart();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40));
        waitFor("the base data from the server", () -> footer().contains("AGB"));
    }
}
