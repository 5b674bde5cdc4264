/*
 * Checks the three prompts the app shows on its own: the rating request counted by AppRater, the
 * update alert of WAVersionStartupCheck and the push tag offer of WAPushMarketing. Each test runs
 * with a fresh process, a prepared device and a returning user, against the local test server
 * started once for the class. Start counts and timestamps are preset in shared preferences,
 * dialogs are read through ShadowAlertDialog, and the main looper is idled after each button tap
 * so the work it posts has run before anything is checked.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.app;
import static ch.garnefen.watson.AppTestSupport.registeredPushTags;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAPromptsTest {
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
    public void device() {
        AppTestSupport.newProcess();
        AppTestSupport.prepareDevice();
        AppTestSupport.returningUser();
    }

    /**
     * The rater's own preferences file, opened in mode 0, which is private to the app.
     */
    private static SharedPreferences rater() {
        return app().getSharedPreferences(AppRater.APP_RATER, 0);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the tap posted to the main thread, such as starting an activity or writing
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thirdStartAsksForARatingInTheStoryAndYesOpensTheStore() {
        // With two starts already counted, the loading screen below makes the third, and the
        // dialog shows up in the story opened after it.
        rater().edit().putInt("WATSON_APP_STARTS_VERSION_1", 2).commit();
        Robolectric.buildActivity(WAViewControllerLoadingScreen.class).setup();
        Robolectric.buildActivity(WAViewControllerStory.class, new Intent().putExtra(WAViewControllerStory.STORY_ID, 100000001)).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App bewerten", shadowOf(dialog).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=ch.garnefen.watson", shadowOf(app()).getNextStartedActivity().getDataString());
        // The vote is stored under DID_ALREADY_VOTE with the suffix 1.
        assertTrue(rater().getBoolean(AppRater.DID_ALREADY_VOTE + 1, false));
    }

    @Test
    public void ratingCountsOneStartPerSixHoursAndLaterStartsTheCountAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppRater appRater = new AppRater();
        // The rater is set up directly on the test preferences instead of through the app's
        // start-up.
        appRater.init(null, rater(), "ch.garnefen.watson", 2, 1);
        appRater.didStartApp();
        // Two starts right after each other count as one, so the alert is not yet due.
        appRater.didStartApp();
        assertFalse(appRater.shouldShowAlert);
        // Moves the stored timestamp, kept in whole seconds, back by 7 * 3600 = 25200 seconds,
        // more than the six hours; the next start then counts and the alert becomes due.
        rater().edit().putInt(AppRater.TIMESTAMP, (int) (System.currentTimeMillis() / 1000) - 7 * 3600).commit();
        appRater.didStartApp();
        assertTrue(appRater.shouldShowAlert);

        appRater.didEnterFront(activity);
        // "Later" sets the start count back to 0, so entering the front again shows no new dialog
        // and the latest dialog stays the same.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, rater().getInt("WATSON_APP_STARTS_VERSION_1", -1));
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        appRater.didEnterFront(activity);
        assertSame(later, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String daysAgo(int days) {
        // The L keeps days * 86400000 in long arithmetic; in int, 25 days would already overflow,
        // since 25 * 86400000 is more than 2147483647.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void updateAlertForANewerReleaseAfterTwoWeeksThenAgainAfterThreeLaunches() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences preferences = DDUtils.getSharedPreferences(activity);
        WAVersionStartupCheck check = new WAVersionStartupCheck(preferences, activity);
        // A newer version released 10 days ago is too recent, and version 1 released 20 days ago
        // is not treated as newer, so neither asks for the alert.
        check.storeReleaseInfo(new JSONObject("{\"android\":{\"version\":2,\"released\":\"" + daysAgo(10) + "\"}}"));
        assertFalse(check.needToDisplayUpdateAlert());
        check.storeReleaseInfo(new JSONObject("{\"android\":{\"version\":1,\"released\":\"" + daysAgo(20) + "\"}}"));
        assertFalse(check.needToDisplayUpdateAlert());

        // Version 2 released 15 days ago passes the two-week mark and the alert is shown.
        check.storeReleaseInfo(new JSONObject("{\"android\":{\"version\":2,\"released\":\"" + daysAgo(15) + "\"}}"));
        check.showUpdateAlertIfNecessary();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        // After the alert, two launches are not enough; the third makes it due again, and a new
        // dialog is shown.
        WAVersionStartupCheck.appLaunchedEvent(activity);
        WAVersionStartupCheck.appLaunchedEvent(activity);
        assertFalse(check.needToDisplayUpdateAlert());
        WAVersionStartupCheck.appLaunchedEvent(activity);
        check.showUpdateAlertIfNecessary();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pushTagPromptAfterEnoughLaunchesSubscribesTheTagOnYes() {
        Activity activity = Robolectric.buildActivity(WAViewControllerLoadingScreen.class).setup().get();
        // The start-up registration has to finish first, so the later change from [9] to [3,9] can
        // only come from the tag prompt.
        waitFor("the registration at start", () -> registeredPushTags().equals("[9]"));
        WAPushMarketing marketing = new WAPushMarketing(3, WAController.getSharedInstance(activity).getPushController(),
                DDUtils.getSharedPreferences(activity), 2, "push_ad_sport");
        marketing.appLaunchedEvent();
        // After one launch nothing is shown; the prompt appears after the second, and its yes
        // button registers tag 3 together with 9.
        marketing.showAdIfNecessary(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        marketing.appLaunchedEvent();
        marketing.showAdIfNecessary(activity);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor("the registration with Sport", () -> registeredPushTags().equals("[3,9]"));
    }
}
