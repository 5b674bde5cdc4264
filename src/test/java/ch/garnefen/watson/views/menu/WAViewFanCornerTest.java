package ch.garnefen.watson.views.menu;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.garnefen.watson.R;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.userInputForm.WAViewControllerUserInputForm;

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

/** The fan corner that a tap on the front's logo opens. */
@RunWith(RobolectricTestRunner.class)
public class WAViewFanCornerTest {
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
    public void logoOpensFanCornerWhoseFourActionsWork() {
        prepareDevice();
        returningUser();
        // A returning user is set first, so the front opens directly.
        WAViewControllerFront front = start(WAViewControllerFront.class, new Intent(app(), WAViewControllerFront.class)).get();
        waitFor("front logo", () -> front.findViewById(R.id.front_watson_logo) != null);
        front.findViewById(R.id.front_watson_logo).performClick();
        View fanCorner = front.findViewById(R.id.fancorner_view);
        assertEquals(View.VISIBLE, fanCorner.getVisibility());
        // The four rows sit two levels below the fan corner's first child.
        ViewGroup cells = (ViewGroup) ((ViewGroup) ((ViewGroup) fanCorner).getChildAt(0)).getChildAt(0);
        assertEquals(4, cells.getChildCount());
        assertTrue(texts(cells).toString(), texts(cells).containsAll(java.util.List.of("App bewerten", "Feedback senden", "Like uns auf Facebook", "Newsletter")));

        // Rows 0, 2 and 1 are tapped in this order, and each launch is checked right after its
        // tap.
        cells.getChildAt(0).performClick();
        assertEquals("market://details?id=ch.garnefen.watson", shadowOf(app()).getNextStartedActivity().getDataString());
        cells.getChildAt(2).performClick();
        assertEquals("http://127.0.0.1:18080/facebook", shadowOf(app()).getNextStartedActivity().getDataString());
        cells.getChildAt(1).performClick();
        assertEquals(WAViewControllerUserInputForm.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // After these taps, the fan corner is hidden again.
        assertEquals(View.INVISIBLE, fanCorner.getVisibility());

        // the newsletter row opens an e-mail field whose button signs the address up
        front.findViewById(R.id.front_watson_logo).performClick();
        ViewGroup newsletter = (ViewGroup) cells.getChildAt(3);
        newsletter.performClick();
        // In the newsletter row, child 4 is the e-mail field and child 5 is the send button.
        EditText email = (EditText) newsletter.getChildAt(4);
        assertEquals(View.VISIBLE, email.getVisibility());
        // "fan@" fails the address check at once, before any request is made.
        email.setText("fan@");
        newsletter.getChildAt(5).performClick();
        assertEquals("Bitte gib eine gültige E-Mail-Adresse ein.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        email.setText("fan@example.com");
        newsletter.getChildAt(5).performClick();
        // The thanks appears only after the backend has accepted the address, so the test polls
        // for it.
        waitFor("thank you", () -> "Vielen Dank!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(View.INVISIBLE, email.getVisibility());
    }
}
