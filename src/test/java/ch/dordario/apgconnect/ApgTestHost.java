package ch.dordario.apgconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import backend.ApgService;

import ch.dordario.apgconnect.networking.NetworkService;

import com.kontakt.sdk.android.ble.manager.ProximityManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for the SDK tests: a fresh SDK per test (the SDK is a process singleton, and
 * Robolectric gives each test a new Application), starting the services the app asks for, running the
 * main and SDK loopers and the clock until the awaited call has arrived, and letting the calls of a test
 * finish within it, so that no reply lands in the next one.
 */
public final class ApgTestHost {
    public static final String TOKEN = "watson-android-apg-token";
    private static final List<String> PATHS = List.of("sdk/initialize/", "sdk/keywords/", "event/publisher/",
            "event/ad/", "event/gps/", "event/ibeacon/", "event/eddystone/");

    private static ServiceController<NetworkService> service;
    private static int startId;
    private static int receivedBefore;
    private static Looper sdkLooper;

    private ApgTestHost() {
    }

    public static Application setUp() throws Exception {
        Field instance = APGSDKManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field looper = APGSDKManager.class.getDeclaredField("mLooper");
        looper.setAccessible(true);
        // An SDK that an earlier test's app set up stops working before this test's starts.
        if (instance.get(null) != null) {
            ((Looper) looper.get(instance.get(null))).quit();
            instance.set(null, null);
        }
        service = null;
        startId = 0;
        receivedBefore = received();
        ProximityManager.clearRange();
        Application app = RuntimeEnvironment.getApplication();
        // A device always holds the sticky battery broadcast that the request's device info reads.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        APGSDKManager.setup(TOKEN, app);
        sdkLooper = (Looper) looper.get(instance.get(null));
        return app;
    }

    /** Stops the SDK thread, then waits for the calls already asked for and for their replies. */
    public static void tearDown() throws InterruptedException {
        sdkLooper.quit();
        sdkLooper = null;
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OkHttp names its thread after the call while it makes it and hands the reply to the SDK. */
    private static boolean replyInHand() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    /** Runs the loopers, the services and the clock in steps until done, failing after 60 clock seconds. */
    public static void driveUntil(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 600; step++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The clock moves on only once the calls asked for are answered, however slow the machine.
            awaitCalls();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        fail("the awaited SDK call did not arrive");
    }

    /**
     * Runs the loopers and the services, without moving the clock, until the service has each call
     * asked for and the SDK has stored the replies, whose listeners then wait on the main looper.
     */
    private static void awaitCalls() throws InterruptedException {
        for (int step = 0; received() < receivedBefore + startId; step++) {
            if (step == 3000) {
                fail("a call the SDK asked for did not reach the service");
            }
            Thread.sleep(10);
            idle();
        }
        for (int step = 0; step < 3000 && replyInHand(); step++) {
            Thread.sleep(10);
        }
    }

    /** Runs what is due on the main and SDK loopers and starts the services the app asked for. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (sdkLooper != null) {
            // The SDK thread runs its delayed tasks once it has seen the clock move on.
            shadowOf(sdkLooper).idle();
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!NetworkService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // As on a device, one service instance takes the intents in turn; once it has stopped
            // itself after its last one, it is destroyed and the next intent makes a new one.
            if (service != null && shadowOf(service.get()).getStopSelfId() == startId) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(NetworkService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public static void advance(Duration duration) throws InterruptedException {
        idle();
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Thread.sleep(50);
        idle();
    }

    private static int received() {
        int count = 0;
        for (String path : PATHS) {
            count += ApgService.received(path).size();
        }
        return count;
    }
}
