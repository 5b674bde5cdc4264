package ch.garnefen.watson.views.login;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.login.subViews.WAViewLoginProgress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-mail and social login on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class WAViewControllerLoginPadTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // The process state is reset after the class as well, so that the session user set here
        // does not remain for later test classes.
        newProcess();
    }

    @Test
    public void wrongPasswordAlertsThenEmailAndSocialLoginOpenFrontWithSessionUser() {
        prepareDevice();
        // Starts from a fresh process, so there is no session user before the first login.
        newProcess();
        WAViewControllerLoginPad pad = start(WAViewControllerLoginPad.class, new Intent(app(), WAViewControllerLoginPad.class)).get();
        ((EditText) pad.findViewById(R.id.login_input_mail)).setText("leserin@example.com");
        ((EditText) pad.findViewById(R.id.login_input_pwd)).setText("falsch");
        pad.findViewById(R.id.login_btn_login).performClick();
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        WAController controller = pad.getController();
        // The failed login leaves the controller without a session user.
        assertTrue(controller.getSessionUser() == null);

        ((EditText) pad.findViewById(R.id.login_input_pwd)).setText("geheim123");
        pad.findViewById(R.id.login_btn_login).performClick();
        // the second try shows the progress again in place of the form
        assertTrue(((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0) instanceof WAViewLoginProgress);
        waitFor("front", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(WAViewControllerFront.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.isLoggedIn());
        assertEquals("Leserin", controller.getSessionUser().username);

        // social login: the sign-in stand-in's token goes to /users/social.json, whose user is the new session user
        controller.silentLogout();
        pad = start(WAViewControllerLoginPad.class, new Intent(app(), WAViewControllerLoginPad.class)).get();
        pad.findViewById(R.id.login_btn_facebook).performClick();
        // The Facebook button only starts WASocialLoginActivity. The test takes its intent and
        // starts it itself.
        Intent socialIntent = shadowOf(app()).getNextStartedActivity();
        WASocialLoginActivity social = start(WASocialLoginActivity.class, socialIntent).get();
        waitFor("social login", social::isFinishing);
        // Hands the social activity's result code and data back to the pad as an activity result,
        // which completes the login and opens the front.
        shadowOf(pad).receiveResult(socialIntent, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
        assertEquals(WAViewControllerFront.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.isLoggedIn());
        assertTrue(controller.getSessionUser().username.startsWith("Leser"));
    }
}
