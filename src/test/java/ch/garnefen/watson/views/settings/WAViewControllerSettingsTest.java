/*
 * Checks that a push tag switched on in the settings list is registered when the screen is left,
 * against a local StandInServer. The screen's tag requests run as AMServiceRequest2 threads, and
 * each answer fills the list anew. For that reason the test waits until no request thread is alive
 * beyond those that already existed before the screen was built, then drains the main looper, and
 * only then reads a row. Registration is checked through the registered tag set, compared as a
 * string.
 */
package ch.garnefen.watson.views.settings;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.view.View;
import android.view.ViewGroup;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.R;
import ch.garnefen.watson.util.AMServiceRequest2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.registeredPushTags;
import static ch.garnefen.watson.AppTestSupport.texts;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAViewControllerSettingsTest {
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
    public void switchedOnTagIsRegisteredOnLeaving() {
        AppTestSupport.newProcess();
        AppTestSupport.prepareDevice();
        // Request threads alive before the screen exists; any thread outside this set was started
        // by the settings screen.
        Set<Thread> earlier = requests();
        ActivityController<WAViewControllerSettings> settings = Robolectric.buildActivity(WAViewControllerSettings.class).setup();
        ListView list = settings.get().findViewById(R.id.settings_table_view);
        // The first registration must hold only [9]; after Sport is switched on, [3,9] is
        // expected.
        waitFor("the first registration", () -> registeredPushTags().equals("[9]"));
        // The tags load more than once at start and each answer fills the list anew: the user
        // switches a row of the list that the last answer filled.
        waitFor("the screen's requests", () -> earlier.containsAll(requests()));
        // Runs pending main-thread work so the adapter reflects the last answer before row 1 is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 must be the Sport row with its title and subtitle.
        ViewGroup sport = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals(Arrays.asList("Sport", "Resultate und Geschichten aus dem Sport"), texts(sport));

        switchIn(sport).setChecked(true);
        // Pausing the activity stands for leaving the screen, and the awaited registration must
        // follow it.
        settings.pause();
        waitFor("the registration with Sport", () -> registeredPushTags().equals("[3,9]"));
    }

    /** The app's requests on their way: each AMServiceRequest2 is a thread. */
    private static Set<Thread> requests() {
        // The keys of getAllStackTraces are the live threads; only AMServiceRequest2 instances are
        // kept.
        return Thread.getAllStackTraces().keySet().stream().filter(AMServiceRequest2.class::isInstance).collect(Collectors.toSet());
    }

    /**
     * Depth-first search that returns the first Switch at or below view, or null; for a view that
     * is not a group, the loop condition fails at once.
     */
    private static Switch switchIn(View view) {
        if (view instanceof Switch) {
            return (Switch) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Switch found = switchIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
