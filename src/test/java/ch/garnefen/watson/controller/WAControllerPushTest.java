/*
 * Tests WAControllerPush against the local StandInServer's push endpoint, read through
 * backend.PushService. Before each test, a new process starts the loading screen as a returning
 * user; setup then waits until the controller's push consumer thread has drained its registrations
 * queue and the server lists tag 9. The first test reads the registration stored under the saved
 * registration id and waits until a login registers again with user id 1. The second subscribes
 * one more tag and moves the last registration time back 23 and then 25 hours; only the second
 * resume may register again.
 */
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import backend.PushService;
import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.app;
import static ch.garnefen.watson.AppTestSupport.registeredPushTags;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAControllerPushTest {
    private static StandInServer server;
    /**
     * Kept so tests can pause and resume the same activity and reach its controller.
     */
    private ActivityController<WAViewControllerLoadingScreen> start;
    /**
     * Threads alive before this start; the idle check ignores them, leaving out consumers from
     * earlier processes.
     */
    private Set<Thread> earlierThreads;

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
        // The snapshot is taken before setup, so threads that this start creates are not in it.
        earlierThreads = Thread.getAllStackTraces().keySet();
        start = Robolectric.buildActivity(WAViewControllerLoadingScreen.class).setup();
        // The stand-in still holds the earlier test's registration for the same token, and the
        // start queues two requests: wait until this process has handled both.
        waitForIdleConsumer();
        waitFor("the registration at start", () -> registeredPushTags().equals("[9]"));
    }

    /**
     * Runs the main looper until this process's push consumer waits in take() with no request
     * queued, then runs the completions that it posted.
     */
    private void waitForIdleConsumer() {
        // Idle means the registrations queue is empty and every new thread with a WAControllerPush
        // inner-class frame is parked in PriorityBlockingQueue.take; a consumer still busy, or not
        // yet in take, keeps the wait going.
        waitFor("the push consumer to handle the queued requests", () -> {
            if (!queuedRegistrations().isEmpty()) {
                return false;
            }
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = thread.getValue();
                String frames = Arrays.toString(stack);
                // stack[0] is the top frame: "park" on top with take further down means the thread
                // is waiting for the next item.
                boolean waitingForNext = stack.length > 0 && stack[0].getMethodName().equals("park") && frames.contains("PriorityBlockingQueue.take");
                // The binary name plus "$" matches frames of any nested or anonymous class of
                // WAControllerPush.
                if (!earlierThreads.contains(thread.getKey()) && frames.contains(WAControllerPush.class.getName() + "$") && !waitingForNext) {
                    return false;
                }
            }
            return true;
        });
        // Once the consumer is idle, idle() runs the completions it posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads the private "registrations" field of the running controller's push controller; a
     * renamed field surfaces as IllegalStateException.
     */
    private Collection<?> queuedRegistrations() {
        try {
            java.lang.reflect.Field field = WAControllerPush.class.getDeclaredField("registrations");
            field.setAccessible(true);
            return (Collection<?>) field.get(start.get().getController().getPushController());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences preferences() {
        return app().getSharedPreferences("WatsonSharedPreferences", 0);
    }

    @Test
    public void startRegistersTheDeviceAndLoginForcesANewRegistration() {
        // Before any login, the registration stored under PROPERTY_REG_ID carries no user_id.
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
        // The login must force a new registration carrying user id "1", without waiting the usual
        // day.
        waitFor("the registration after login", () -> {
            JsonObject now = PushService.registration(preferences().getString("PROPERTY_REG_ID", ""));
            return now.has("user_id") && now.get("user_id").getAsString().equals("1");
        });
    }

    @Test
    public void unforcedRegistrationWaitsADay() {
        // The expected "[3,9]" after the later registration shows that this local tag is tag 3.
        start.get().getController().getPushController().getLocalTagsAsArray()[1].subscribed = true;

        // Last registration 23 hours ago: within a day, so the resume must not register, and after
        // the consumer is idle the server still lists only 9.
        preferences().edit().putLong("PROPERTY_LAST_PUSH_REGISTRATION", System.currentTimeMillis() - 23 * 3600 * 1000L).commit();
        start.pause().resume();
        waitForIdleConsumer();
        assertEquals("[9]", registeredPushTags());

        // 25 hours ago is past a day, so the resume registers again with tag 3 added.
        preferences().edit().putLong("PROPERTY_LAST_PUSH_REGISTRATION", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        start.pause().resume();
        waitFor("the registration a day later", () -> registeredPushTags().equals("[3,9]"));
    }
}
