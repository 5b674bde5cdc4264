package ch.garnefen.watson.controller;

import android.content.SharedPreferences;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.PushService;
import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.app;
import static ch.garnefen.watson.AppTestSupport.registeredPushTags;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WAControllerPushTest {
    private static StandInServer server;
    private ActivityController<WAViewControllerLoadingScreen> start;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void appStart() {
        AppTestSupport.newProcess();
        AppTestSupport.prepareDevice();
        AppTestSupport.returningUser();
        start = Robolectric.buildActivity(WAViewControllerLoadingScreen.class).setup();
        waitFor("the registration at start", () -> registeredPushTags().equals("[9]"));
    }

    private static SharedPreferences preferences() {
        return app().getSharedPreferences("WatsonSharedPreferences", 0);
    }

    @Test
    public void startRegistersTheDeviceAndLoginForcesANewRegistration() {
        JsonObject registration = PushService.registration(preferences().getString("PROPERTY_REG_ID", ""));
        assertEquals("gcm", registration.get("carrier").getAsString());
        assertEquals("ch.garnefen.watson", registration.get("bundle_id").getAsString());
        assertFalse(registration.has("user_id"));

        boolean[] done = new boolean[1];
        start.get().getController().loginWithEmail("leserin@example.com", "geheim123", new WAControllerCompletionBlock() {
            @Override
            public void run() {
                done[0] = true;
            }
        });
        waitFor("the registration after login", () -> {
            JsonObject now = PushService.registration(preferences().getString("PROPERTY_REG_ID", ""));
            return now.has("user_id") && now.get("user_id").getAsString().equals("1");
        });
    }

    @Test
    public void unforcedRegistrationWaitsADay() throws InterruptedException {
        start.get().getController().getPushController().getLocalTagsAsArray()[1].subscribed = true;

        preferences().edit().putLong("PROPERTY_LAST_PUSH_REGISTRATION", System.currentTimeMillis() - 23 * 3600 * 1000L).commit();
        start.pause().resume();
        Thread.sleep(1500);
        assertEquals("[9]", registeredPushTags());

        preferences().edit().putLong("PROPERTY_LAST_PUSH_REGISTRATION", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        start.pause().resume();
        waitFor("the registration a day later", () -> registeredPushTags().equals("[3,9]"));
    }
}
