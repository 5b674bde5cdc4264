/*
 * Takes one session through the UI: a login on WAViewControllerLoginPad, a repeating half-day
 * alarm aimed at WAController.CookieRefresher, a server restart that drops the session so that
 * starting WAViewControllerIntro logs in again silently with a VALID user, and a logout through
 * the dashboard web view's logout URL, which clears the user and the alarm. The steps must run in
 * this order, and the controller from the login is used throughout.
 */
package ch.garnefen.watson.controller;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import ch.garnefen.watson.R;

import ch.garnefen.watson.model.vo.WAVoSessionUser;
import ch.garnefen.watson.views.dashboard.WAViewControllerDashBoard;
import ch.garnefen.watson.views.login.WAViewControllerLoginPad;
import ch.garnefen.watson.views.welcome.WAViewControllerIntro;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The session after a login: refresh alarm, check on resume, silent re-login, logout. */
@RunWith(RobolectricTestRunner.class)
public class WAControllerSessionTest {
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
    public void loginAlarmResumeCheckWithSilentReLoginAndDashboardLogout() throws Exception {
        prepareDevice();
        // The login starts from a new process, so no session user from earlier tests is in memory.
        newProcess();
        WAViewControllerLoginPad pad = start(WAViewControllerLoginPad.class, new Intent(app(), WAViewControllerLoginPad.class)).get();
        ((EditText) pad.findViewById(R.id.login_input_mail)).setText("leserin@example.com");
        ((EditText) pad.findViewById(R.id.login_input_pwd)).setText("geheim123");
        pad.findViewById(R.id.login_btn_login).performClick();
        WAController controller = pad.getController();
        // The login answer arrives asynchronously, hence the wait on isLoggedIn.
        waitFor("login", controller::isLoggedIn);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm refresh = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, refresh.getIntervalMs());
        Intent refreshIntent = shadowOf(refresh.operation).getSavedIntent();
        // Resolves the alarm's saved intent against the registered receivers; the first match must
        // be CookieRefresher.
        assertEquals(WAController.CookieRefresher.class.getName(), app().getPackageManager().queryBroadcastReceivers(refreshIntent, 0).get(0).activityInfo.name);

        // the server forgets the session; the intro's resume checks it (code 2003) and logs in again silently
        server.stop();
        server = StandInServer.start(StandInServer.PORT);
        // Holding the old user object lets the wait end only when the controller has a different
        // user after the re-login.
        WAVoSessionUser before = controller.getSessionUser();
        start(WAViewControllerIntro.class, new Intent(app(), WAViewControllerIntro.class));
        waitFor("silent login", () -> controller.getSessionUser() != null && controller.getSessionUser() != before);
        assertEquals(WAVoSessionUser.SESSION_STATE.VALID, controller.getSessionUser().getSessionState());

        // the dashboard page's logout link ends the session and the refresh alarm
        WAViewControllerDashBoard dashBoard = start(WAViewControllerDashBoard.class, new Intent(app(), WAViewControllerDashBoard.class)).get();
        WebView page = find(dashBoard.getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1:18080/users/dashboard/", shadowOf(page).getLastLoadedUrl());
        // Calling the WebViewClient directly acts as if the page followed its logout link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/users/logout");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Du bist jetzt ausgeloggt.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The user and the alarm are checked only after the alert's positive button has been
        // clicked.
        assertNull(controller.getSessionUser());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
