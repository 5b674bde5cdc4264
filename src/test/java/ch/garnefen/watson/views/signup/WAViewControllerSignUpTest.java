/*
 * Runs sign-up from the login pad, filling the four sign-up fields and pressing the button found
 * by its content description. It then checks the controller's try-out session for the new user and
 * that the cookie stored in CookieManager opens the dashboard on the local StandInServer. Finally
 * it checks that the thank-you screen leads on to the front. Each next screen is taken from the
 * activity the previous one started, through startNext.
 */
package ch.garnefen.watson.views.signup;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.login.WAViewControllerLoginPad;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up from the login screen, the try-out user, the thank-you screen and the front. */
@RunWith(RobolectricTestRunner.class)
public class WAViewControllerSignUpTest {
    /**
     * The dashboard request and its cookie lookup are both built from this base.
     */
    private static final String BASE = "http://127.0.0.1:18080";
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
    public void signUpMakesTryOutUserAndThanksThenFront() throws Exception {
        prepareDevice();
        newProcess();
        WAViewControllerLoginPad pad = start(WAViewControllerLoginPad.class, new Intent(app(), WAViewControllerLoginPad.class)).get();
        pad.findViewById(R.id.login_btn_signup).performClick();
        WAViewControllerSignUp signUp = startNext(WAViewControllerSignUp.class);
        // Collects the sign-up screen's EditTexts in child order; the hint assertion fixes that
        // order as e-mail, user name, password and confirmation.
        List<EditText> fields = editTexts(signUp.getWindow().getDecorView(), new ArrayList<>());
        assertEquals("[E-Mail-Adresse, Benutzername, Passwort, Passwort bestätigen]",
                fields.stream().map(EditText::getHint).collect(java.util.stream.Collectors.toList()).toString());
        // Values are set by index, so values[i] goes into the field whose hint sits at position i
        // above; both password entries are equal.
        String[] values = {"neu@example.com", "Neuling", "sicher99", "sicher99"};
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its content description "SignUp" rather than by id, and the first
        // match is clicked.
        signUp.getWindow().getDecorView().findViewsWithText(buttons, "SignUp", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        // Waits until some activity has been started; startNext takes it up further down as the
        // thank-you screen.
        waitFor("thank-you screen", () -> shadowOf(app()).peekNextStartedActivity() != null);

        WAController controller = signUp.getController();
        assertTrue(controller.isTryOutUser());
        assertEquals("Neuling", controller.getSessionUser().username);
        // the new user's session reaches the dashboard page, as its web view asks for it
        HttpURLConnection dashBoard = (HttpURLConnection) new URL(BASE + "/users/dashboard/").openConnection();
        dashBoard.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(BASE + "/users/dashboard/"));
        String page = new String(dashBoard.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Hallo Neuling"));
        WAViewControllerFireworks thanks = startNext(WAViewControllerFireworks.class);
        assertTrue(texts(thanks.getWindow().getDecorView()).contains("Danke!"));
        ArrayList<View> go = new ArrayList<>();
        // Matches the button by its shown text "Los" and clicks the first match, which must lead
        // to the front.
        thanks.getWindow().getDecorView().findViewsWithText(go, "Los", View.FIND_VIEWS_WITH_TEXT);
        go.get(0).performClick();
        startNext(WAViewControllerFront.class);
    }

    /**
     * Depth-first collection of every EditText under view into the given list, in child order; it
     * returns the same list, and a view that is neither an EditText nor a group adds nothing.
     */
    private static List<EditText> editTexts(View view, List<EditText> into) {
        if (view instanceof EditText) {
            into.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
