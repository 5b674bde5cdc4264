package ch.garnefen.watson.views.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import ch.garnefen.watson.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Password forgot from the login screen, as a screen on phones and as a dialog on tablets. */
@RunWith(RobolectricTestRunner.class)
public class WAViewControllerPasswordForgotTest {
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
    public void phoneScreenSendsAddressAndClosesAfterMessage() {
        prepareDevice();
        WAViewControllerLoginPad pad = start(WAViewControllerLoginPad.class, new Intent(app(), WAViewControllerLoginPad.class)).get();
        pad.findViewById(R.id.login_btn_pwd_forgot).performClick();
        WAViewControllerPasswordForgot screen = startNext(WAViewControllerPasswordForgot.class);
        ((EditText) screen.findViewById(R.id.pwd_forgot_input_mail)).setText("test@example.com");
        screen.findViewById(R.id.pwd_forgot_btn_send).performClick();
        // The success message is shown only after the backend has answered, so the helper waits
        // for it.
        AlertDialog alert = latestAlert();
        assertEquals("Wir haben dir eine E-Mail an test@example.com geschickt.", shadowOf(alert).getMessage().toString());
        // Confirming the message finishes the screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("screen closed", screen::isFinishing);
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void tabletDialogSendsAddressAndShowsMessage() {
        prepareDevice();
        WAViewControllerLoginPad pad = start(WAViewControllerLoginPad.class, new Intent(app(), WAViewControllerLoginPad.class)).get();
        pad.findViewById(R.id.login_btn_pwd_forgot).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting the shadow makes latestAlert wait for the backend's reply and not return this
        // input dialog again.
        ShadowAlertDialog.reset();
        ((EditText) shadowOf(dialog).getView()).setText("niemand@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Zu dieser E-Mail-Adresse gibt es kein Konto.", shadowOf(latestAlert()).getMessage().toString());
    }

    /**
     * Polls until any alert dialog has been shown, then returns the latest one.
     */
    private static AlertDialog latestAlert() {
        waitFor("message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
