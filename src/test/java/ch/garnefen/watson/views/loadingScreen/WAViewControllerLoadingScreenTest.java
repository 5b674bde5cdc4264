/*
 * Checks how the launcher splash routes a user. A new user reaches the intro after a delay, while
 * a returning user reaches the front. Each test first resets the process-wide state, including the
 * APG SDK singleton, by reflection, so that each launch starts cold. The splash holds its routing
 * while it is paused. The test that starts the SDK also waits until the SDK reply has been stored
 * and its callbacks have run, so that none of them spill into the next test.
 */
package ch.garnefen.watson.views.loadingScreen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import ch.dordario.apgconnect.APGSDKManager;
import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.R;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.welcome.WAViewControllerIntro;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.ApgService;
import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher shows the splash and routes a new user to the intro, a returning one to the front. */
@RunWith(RobolectricTestRunner.class)
public class WAViewControllerLoadingScreenTest {
    /**
     * Shared by all tests of the class and stopped once after the last one.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newProcess() throws Exception {
        AppTestSupport.newProcess();
        // The APG SDK is a process singleton too.
        Field instance = APGSDKManager.class.getDeclaredField("instance");
        // If an instance exists, the SDK's own looper is quit and the static field is set to null,
        // so that the next launch builds a new manager.
        instance.setAccessible(true);
        Object previous = instance.get(null);
        if (previous != null) {
            Field looper = APGSDKManager.class.getDeclaredField("mLooper");
            looper.setAccessible(true);
            ((Looper) looper.get(previous)).quit();
            instance.set(null, null);
        }
        AppTestSupport.prepareDevice();
        // Fakes the battery state on the device before each launch.
        AppTestSupport.deviceBattery();
    }

    /**
     * Starts the splash as the system would, from a MAIN/LAUNCHER intent, and checks that the logo
     * has been inflated.
     */
    private static WAViewControllerLoadingScreen launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WAViewControllerLoadingScreen splash = AppTestSupport.start(WAViewControllerLoadingScreen.class, launch).get();
        assertNotNull("splash logo", splash.findViewById(R.id.loading_screen_logo));
        return splash;
    }

    @Test
    public void newUserIsRoutedToTheIntroAfterTheSplash() {
        launch();
        // Right after the launch nothing has been started yet; the intro follows only once the
        // splash delay has passed on the main looper.
        assertNull("the intro waits for the splash", shadowOf(AppTestSupport.app()).peekNextStartedActivity());
        AppTestSupport.waitFor("the intro", () -> shadowOf(AppTestSupport.app()).peekNextStartedActivity() != null);
        WAViewControllerIntro intro = AppTestSupport.startNext(WAViewControllerIntro.class);
        WebView page = AppTestSupport.find(intro.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/intro_welcome.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void leavingTheSplashEarlyHoldsTheIntroUntilItIsBack() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<WAViewControllerLoadingScreen> splash = AppTestSupport.start(WAViewControllerLoadingScreen.class, launch);
        splash.pause();
        // Three seconds pass while the splash is paused, and no route is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("no intro while the splash is left", shadowOf(AppTestSupport.app()).peekNextStartedActivity());
        splash.resume();
        // After resume, another three seconds are enough for the held route to the intro to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(WAViewControllerIntro.class.getName(), shadowOf(AppTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningUserIsRoutedToTheFront() throws Exception {
        AppTestSupport.returningUser();
        launch();
        WAViewControllerFront front = AppTestSupport.startNext(WAViewControllerFront.class);
        ActivityInfo launcher = AppTestSupport.app().getPackageManager().getActivityInfo(new ComponentName(AppTestSupport.app(), WAViewControllerLoadingScreen.class), 0);
        // FLAG_NO_HISTORY is read from the manifest, so the splash is removed once it has routed
        // to the front.
        assertTrue("the system drops the routed launcher, so Back leaves the app", (launcher.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        // The front receives alternativeLoadingScreen=true and keeps showing a splash until its
        // data arrives.
        assertTrue("splash kept until the data", front.getIntent().getBooleanExtra("alternativeLoadingScreen", false));
        AppTestSupport.waitFor("the home front", () -> AppTestSupport.texts(front.getWindow().getDecorView()).contains("Der FC Beispiel führt im Derby"));
    }

    @Test
    public void startSetsUpTheApgSdkWithATokenTheServiceAccepts() {
        int before = ApgService.received("sdk/initialize/").size();
        launch();
        assertEquals("watson-android-apg-token", APGSDKManager.getAPIToken());
        AppTestSupport.waitFor("sdk/initialize/ accepted", () -> {
            // Each poll runs the pending services again, so that the SDK's initialize request
            // reaches the server.
            AppTestSupport.startServices();
            return ApgService.received("sdk/initialize/").size() > before;
        });
        // The reply's user id is saved after its configs, whose listeners then run here and not
        // in the next test.
        AppTestSupport.waitFor("the reply saved", () -> APGSDKManager.getUserID(AppTestSupport.app()) != null);
        // Lets the main looper run the config listeners that the saved reply triggered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
