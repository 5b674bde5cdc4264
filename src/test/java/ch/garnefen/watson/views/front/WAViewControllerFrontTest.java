/*
 * Robolectric tests for WAViewControllerFront against a StandInServer that each test starts and
 * the After method stops, with a prepared device and a returning user. They check that the home
 * front shows its content, tutorial and W button; that pull-to-refresh, the offline screen's
 * button and a late return each load the front again; and that tag fronts open by id, by name and
 * through a redirect. Loads are counted by observing the front's controller for
 * WA_OBSERVER_KEY_TAG_FRONT. Views are found by walking the window's view tree, and tests poll
 * with waitFor because answers arrive asynchronously.
 */
package ch.garnefen.watson.views.front;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAControllerFront;
import ch.garnefen.watson.views.customViews.WAOfflineScreen;
import ch.garnefen.watson.views.dashboard.WAViewControllerDashBoard;
import ch.garnefen.watson.views.front.cells.sub.WASectionHeaderView;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home front, its refresh and offline screen, and the tag fronts, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WAViewControllerFrontTest {
    /**
     * Title of the lead story in the served home front. Its appearance marks the front as loaded.
     */
    private static final String LEAD_TITLE = "Der FC Beispiel führt im Derby";

    private StandInServer _server;

    @Before
    public void start() throws Exception {
        _server = StandInServer.start(StandInServer.PORT);
        AppTestSupport.prepareDevice();
        AppTestSupport.returningUser();
    }

    @After
    public void stop() {
        // _server is null when the offline test stopped it and did not get to start it again.
        if (_server != null) {
            _server.stop();
        }
    }

    private static ActivityController<WAViewControllerFront> open(Intent intent) {
        // setup drives the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(WAViewControllerFront.class, intent).setup();
    }

    private static Intent intent() {
        return new Intent(AppTestSupport.app(), WAViewControllerFront.class);
    }

    private static boolean shows(WAViewControllerFront front, String text) {
        return AppTestSupport.texts(front.getWindow().getDecorView()).contains(text);
    }

    /** Counts the controller's "front loaded" notices, one per answer. */
    private static AtomicInteger loads(WAViewControllerFront front) {
        AtomicInteger loads = new AtomicInteger();
        // Only notices sent after this call are counted, so tests compare against the value they
        // read after the first load.
        front.get_controllerFront().addObserver((observable, data) -> {
            if (WAControllerFront.WA_OBSERVER_KEY_TAG_FRONT.equals(data)) {
                loads.incrementAndGet();

            }
        });
        return loads;
    }

    /** The first view in a tree that matches, or null. */
    private static View find(View view, Predicate<View> match) {
        // Pre-order walk: a view is tested before its children, and the first match wins.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View tutorial(WAViewControllerFront front) {
        // String.valueOf turns a missing description into "null", so views without one never match
        // TutorialView.
        return find(front.getWindow().getDecorView(), view -> "TutorialView".contentEquals(String.valueOf(view.getContentDescription())));
    }

    /** Scrolls the home front into the "Sport" section and returns its shown sticky header. */
    private static View sportHeader(WAViewControllerFront front) {
        WAStickyListView list = front.findViewById(R.id.front_table_view);
        int sport = 0;
        // Finds the first adapter position whose header id is not 0, the start of the Sport
        // section. For example, if positions 0 to 4 have header id 0, sport is 5 and position 6 is
        // selected.
        while (list.getAdapter().getHeaderId(sport) == 0) {
            sport++;
        }
        list.setSelection(sport + 1);
        // Only a shown WASectionHeaderView containing Sport counts, so a header outside the
        // visible area does not match.
        Predicate<View> header = view -> view instanceof WASectionHeaderView && view.isShown() && AppTestSupport.texts(view).contains("Sport");
        AppTestSupport.waitFor("the sticky Sport section header", () -> find(list, header) != null);
        return find(list, header);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. recycle returns the event to
        // the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void homeFrontShowsClustersSectionsBreakingNewsHeaderTutorialAndWButton() {
        // Starts from the launcher intent through the loading screen, which starts the front.
        AppTestSupport.start(WAViewControllerLoadingScreen.class, new Intent(Intent.ACTION_MAIN));
        WAViewControllerFront front = AppTestSupport.startNext(WAViewControllerFront.class);
        View decor = front.getWindow().getDecorView();
        AppTestSupport.waitFor("the home front", () -> shows(front, LEAD_TITLE));
        assertTrue("breaking news", shows(front, "Eilmeldung: Der Gotthard-Strassentunnel ist wegen Schnee gesperrt."));
        assertNotNull("header html", find(decor, view -> view instanceof WebView
                && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains("Guten Tag!")));
        // The loading logo is part of the front's layout and must be hidden once the content
        // shows.
        assertFalse("splash hidden", front.findViewById(R.id.loading_screen_logo).isShown());

        // The sticky section header of the "Sport" breaker shows over its clusters.
        sportHeader(front);

        // First start: the tutorial covers the front until the first touch.
        assertNotNull("tutorial overlay", tutorial(front));
        touch(tutorial(front), MotionEvent.ACTION_DOWN, 10, 10);
        // Moves the main looper one second forward, so the tutorial's removal after the touch
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("tutorial gone after a touch", tutorial(front));
        // Dismissing the tutorial stores has_seen_tutorial in the activity's private preferences.
        // The next front reads this and shows no tutorial.
        assertTrue(front.getPreferences(0).getBoolean("has_seen_tutorial", false));
        assertNull("no tutorial on the next start", tutorial(open(intent()).get()));

        // The W button opens "Mein watson".
        front.findViewById(R.id.front_btn_dash_board).performClick();
        Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        // Other intents may have started before the dashboard. Those without a component, or with
        // another class, are skipped until the dashboard's intent or null is reached.
        while (next != null && (next.getComponent() == null || !WAViewControllerDashBoard.class.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        }
        assertNotNull("dashboard opened", next);
    }

    @Test
    public void pullToRefreshReloadsTheFront() {
        WAViewControllerFront front = open(intent()).get();
        AtomicInteger loads = loads(front);
        AppTestSupport.waitFor("the home front", () -> shows(front, LEAD_TITLE));
        int before = loads.get();
        View pull = front.findViewById(R.id.front_pull_to_refresh);
        float x = pull.getWidth() / 2f;
        float y = pull.getHeight() / 3f;
        // As on a device, a list left below its top padding takes the first drag as a scroll.
        for (int drag = 0; drag < 2; drag++) {
            touch(pull, MotionEvent.ACTION_DOWN, x, y);
            // Worked case for a height of 800: the drag starts at 266.7 and moves in ten steps of
            // 40 to 666.7, and the up event lands at 666.7. The whole drag runs twice.
            for (int step = 1; step <= 10; step++) {
                touch(pull, MotionEvent.ACTION_MOVE, x, y + step * pull.getHeight() / 20f);
            }
            touch(pull, MotionEvent.ACTION_UP, x, y + pull.getHeight() / 2f);
        }
        // before was read after the first load, so only a load caused by the refresh passes.
        AppTestSupport.waitFor("the reload", () -> loads.get() > before);
        assertTrue(shows(front, LEAD_TITLE));
    }

    @Test
    public void withoutBackendTheOfflineScreenShowsAndItsButtonLoadsAgain() throws Exception {
        // Without a server the first load fails. _server is nulled so that stop() skips it if the
        // restart below never happens.
        _server.stop();
        _server = null;
        WAViewControllerFront front = open(intent()).get();
        AppTestSupport.waitFor("the offline screen", () -> {
            WAOfflineScreen offline = AppTestSupport.find(front.getWindow().getDecorView(), WAOfflineScreen.class);
            return offline != null && offline.isShown();
        });
        WAOfflineScreen offline = AppTestSupport.find(front.getWindow().getDecorView(), WAOfflineScreen.class);
        // The server is back before the button is pressed, so the retry can load the front.
        _server = StandInServer.start(StandInServer.PORT);
        offline.btnReload.performClick();
        AppTestSupport.waitFor("the home front", () -> shows(front, LEAD_TITLE));
        assertFalse(offline.isShown());
    }

    @Test
    public void redirectUrlOpensTheTargetInstead() {
        // Opening tag id 7 makes the front finish and start another front for the Sport tag by
        // name.
        WAViewControllerFront front = open(intent().putExtra("SYNC_TAG_BY_ID", 7)).get();
        AppTestSupport.waitFor("the redirect", front::isFinishing);
        Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        // Skips started intents that have no component until the next front's intent.
        while (next.getComponent() == null) {
            next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        }
        assertEquals(WAViewControllerFront.class.getName(), next.getComponent().getClassName());
        assertEquals("Sport", next.getStringExtra("SYNC_TAG_BY_NAME"));
    }

    @Test
    public void frontReloadsOnReturnAfterTheRefreshTimeoutOnly() throws InterruptedException {
        ActivityController<WAViewControllerFront> controller = open(intent());
        AtomicInteger loads = loads(controller.get());
        AppTestSupport.waitFor("the home front", () -> shows(controller.get(), LEAD_TITLE));
        long timeout = WASettings.WA_FRONT_REFRESH_TIMEOUT_NS;
        // The front measures the time away on the real clock (System.nanoTime). A quick return is
        // checked against the app's own timeout, which a slow machine can't overrun; the time away
        // then sleeps past a short one.
        try {
            // A pause followed at once by resume stays under the app's own timeout, so no load may
            // follow.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("no reload right after a return", 0, loads.get());
            // With the timeout shortened to 500 ms, the 600 ms sleep between pause and resume
            // passes it by 100 ms. Resume must then load exactly once.
            WASettings.WA_FRONT_REFRESH_TIMEOUT_NS = TimeUnit.MILLISECONDS.toNanos(500);
            controller.pause();
            Thread.sleep(600);
            controller.resume();
            AppTestSupport.waitFor("the reload", () -> loads.get() == 1);
        } finally {
            // The static timeout is restored even when an assertion fails, because later tests in
            // the same JVM read it.
            WASettings.WA_FRONT_REFRESH_TIMEOUT_NS = timeout;
        }
    }

    @Test
    public void tagFrontOpensByIdAndByName() {
        WAViewControllerFront byId = open(intent().putExtra("SYNC_TAG_BY_ID", 3)).get();
        // Tag id 3 opens the Sport front. getIsFront being false marks a tag front, which must not
        // show the home front's breaking news.
        AppTestSupport.waitFor("the Sport front", () -> shows(byId, "Sport") && !byId.get_controllerFront().getIsFront());
        assertFalse(shows(byId, "Eilmeldung: Der Gotthard-Strassentunnel ist wegen Schnee gesperrt."));

        // A tap on a section header opens its tag front by name.
        WAViewControllerFront home = open(intent()).get();
        AppTestSupport.waitFor("the home front", () -> shows(home, LEAD_TITLE));
        sportHeader(home).performClick();
        Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        // A tap on the section header starts a front for the tag name Sport. Opening that intent
        // must resolve the name to tag id 3.
        assertEquals("Sport", next.getStringExtra("SYNC_TAG_BY_NAME"));
        WAViewControllerFront byName = open(next).get();
        AppTestSupport.waitFor("the Sport front by name", () -> shows(byName, "Sport") && byName.get_controllerFront().getTagId() == 3);
    }
}
