package ch.garnefen.watson.views.settings;

import android.widget.ListView;
import android.widget.Switch;
import android.view.View;
import android.view.ViewGroup;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.registeredPushTags;
import static ch.garnefen.watson.AppTestSupport.texts;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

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
        ActivityController<WAViewControllerSettings> settings = Robolectric.buildActivity(WAViewControllerSettings.class).setup();
        ListView list = settings.get().findViewById(R.id.settings_table_view);
        waitFor("the push tags", () -> list.getAdapter().getCount() == 4);
        ViewGroup sport = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals(Arrays.asList("Sport", "Resultate und Geschichten aus dem Sport"), texts(sport));
        waitFor("the first registration", () -> registeredPushTags().equals("[9]"));

        switchIn(sport).setChecked(true);
        settings.pause();
        waitFor("the registration with Sport", () -> registeredPushTags().equals("[3,9]"));
    }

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
