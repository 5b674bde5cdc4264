/*
 * Robolectric tests for "Mein watson": opening it from the front's W button and logging in, the
 * news badge, the not-logged-in screen, and the tablet panel. StandInServer runs for the whole
 * class, and stopServer also resets the process state so that the login does not carry into later
 * classes. Each test prepares the device, marks a returning user and starts from a fresh process
 * before opening the front. Activities the app starts are not launched by Robolectric, so each
 * intent is read back with getNextStartedActivity and started with start.
 */
package ch.garnefen.watson.views.dashboard;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import ch.garnefen.watson.R;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.login.WAViewControllerLoginPad;
import ch.garnefen.watson.views.menu.WAViewDashBoardMenu;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Mein watson" from the front's W button, its news badge, and the not-logged-in screen. */
@RunWith(RobolectricTestRunner.class)
public class WAViewControllerDashBoardTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        newProcess();
    }

    @Test
    public void wButtonOpensDashboardWhoseLoginShowsPageAndBadge() {
        prepareDevice();
        returningUser();
        newProcess();
        WAViewControllerFront front = start(WAViewControllerFront.class, new Intent(app(), WAViewControllerFront.class)).get();
        front.findViewById(R.id.front_btn_dash_board).performClick();
        Intent dashBoardIntent = shadowOf(app()).getNextStartedActivity();
        WAViewControllerDashBoard dashBoard = start(WAViewControllerDashBoard.class, dashBoardIntent).get();
        ArrayList<View> login = new ArrayList<>();
        // The login button is found by its content description, LoginFallbackGoToLoginForm,
        // because FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches descriptions, not visible text.
        dashBoard.getWindow().getDecorView().findViewsWithText(login, "LoginFallbackGoToLoginForm", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        login.get(0).performClick();

        Intent loginIntent = shadowOf(app()).getNextStartedActivity();
        WAViewControllerLoginPad pad = start(WAViewControllerLoginPad.class, loginIntent).get();
        ((EditText) pad.findViewById(R.id.login_input_mail)).setText("leserin@example.com");
        ((EditText) pad.findViewById(R.id.login_input_pwd)).setText("geheim123");
        pad.findViewById(R.id.login_btn_login).performClick();
        // The pad finishes itself after a successful login, and waitFor polls until it does.
        waitFor("login", pad::isFinishing);
        // Robolectric passes no results between activities, so the pad's result code and intent
        // are handed to the dashboard as the answer to the login request.
        shadowOf(dashBoard).receiveResult(loginIntent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        WebView page = find(dashBoard.getWindow().getDecorView(), WebView.class);
        // After login, the dashboard's web view must load the users dashboard page from the local
        // server.
        assertEquals("http://127.0.0.1:18080/users/dashboard/", shadowOf(page).getLastLoadedUrl());

        // a new front shows the logged-in user's news count on the W button
        WAViewControllerFront next = start(WAViewControllerFront.class, new Intent(app(), WAViewControllerFront.class)).get();
        View wButton = next.findViewById(R.id.front_btn_dash_board);
        // The badge count arrives asynchronously for the logged-in user, so the test polls until
        // the button's texts contain 5.
        waitFor("news badge", () -> texts(wButton).contains("5"));
    }

    @Test
    public void actionNeedingLoginOpensNotLoggedInScreen() {
        prepareDevice();
        returningUser();
        newProcess();
        WAViewControllerFront front = start(WAViewControllerFront.class, new Intent(app(), WAViewControllerFront.class)).get();
        // Asking for the dashboard with a fallback text key, as an action that needs a login does,
        // must start WAViewControllerNotLoggedIn next.
        front.openDashBoard("session_fallback_txt_follow");
        startNext(WAViewControllerNotLoggedIn.class);
    }

    /**
     * The xlarge-land qualifiers select the tablet layout. There the W button shows a
     * WAViewDashBoardMenu inside the front's window instead of starting an activity.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletWButtonSlidesInDashboardPanel() {
        prepareDevice();
        returningUser();
        newProcess();
        WAViewControllerFront front = start(WAViewControllerFront.class, new Intent(app(), WAViewControllerFront.class)).get();
        front.findViewById(R.id.front_btn_dash_board).performClick();
        WAViewDashBoardMenu panel = find(front.getWindow().getDecorView(), WAViewDashBoardMenu.class);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel offers Einloggen, the login entry, since the user is not logged in. The
        // failure message lists all texts found.
        assertTrue(texts(panel).toString(), texts(panel).contains("Einloggen"));
    }
}
