/*
 * Drives the front's reader-facing cells against a local StandInServer: poll voting, following
 * tags, the author teaser's follow and contact buttons, and follow requests that outlive a screen
 * change or a lost session. One server serves the whole class and is started and stopped around
 * it. Each test starts a fresh front through FrontCells and logs out afterwards, so login state
 * does not carry over from one test to the next. Cells are found by scrolling the list, views are
 * clicked by the text they show, and results are read from visible texts or from queued activity
 * starts.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.views.dashboard.WAViewControllerNotLoggedIn;
import ch.garnefen.watson.views.front.WAViewControllerFront;

import backend.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static ch.garnefen.watson.AppTestSupport.app;
import static ch.garnefen.watson.AppTestSupport.start;
import static ch.garnefen.watson.AppTestSupport.texts;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static ch.garnefen.watson.views.front.cells.sub.FrontCells.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cells that act for the reader: poll (choose, vote, results), subscription and tag
 * teasers (follow and unfollow a tag) and the author teaser (follow, twitter, e-mail).
 */
@RunWith(RobolectricTestRunner.class)
public class WAFrontCellsAccountTest {
    /**
     * Shared by all tests; followRefusedForAnEndedSessionIsSentAgainAsAFollow replaces it with a
     * new server on the same port, and stopServer stops whichever one is current then.
     */
    private static StandInServer _server;
    /**
     * Kept beside the activity so a test can drive its lifecycle, as the tag-opened test does by
     * pausing and stopping the front.
     */
    private org.robolectric.android.controller.ActivityController<WAViewControllerFront> _frontController;
    private WAViewControllerFront _front;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @Before
    public void startTheFront() {
        _frontController = startFrontController();
        _front = _frontController.get();
    }

    @After
    public void logout() {
        // Ends any session a test opened with login, so the next test begins logged out.
        _front.getController().silentLogout();
    }

    @Test
    public void pollVoteShowsTheResultsAndIsCounted() {
        WAFrontSubCellPoll poll = cell(_front, WAFrontSubCellPoll.class, v -> texts(v).contains("Soll die Badi im Winter offen bleiben?"));
        // Voting before any answer is chosen is expected to raise the alert that asks for an
        // answer.
        clickableWithText(poll, "Abstimmen").performClick();
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Bitte wähle eine Antwort.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        View nein = clickableWithText(poll, "Nein");
        nein.performClick();
        // Choosing only marks the answer view as selected; nothing is sent until the vote button
        // is tapped.
        assertTrue(nein.isSelected());
        clickableWithText(poll, "Abstimmen").performClick();
        // After the vote the results take the place of the answer buttons: a percentage text is
        // shown and the chosen answer's view is hidden.
        waitFor("the results", () -> find(poll, TextView.class, v -> "32%".equals(((TextView) v).getText().toString())).isShown()
                && !nein.isShown());
        // Reads the layout JSON back from the server to see the vote counted there under the
        // chosen answer.
        waitFor("the vote at the stand-in", () -> layoutJson().contains("\"answer\":\"Nein\",\"score\":8"));
    }

    @Test
    public void pollThatNeedsALoginSendsALoggedOutReaderToTheDashboard() {
        WAFrontSubCellPoll poll = cell(_front, WAFrontSubCellPoll.class, v -> texts(v).contains("Wer gewinnt das Derby?"));
        clickableWithText(poll, "SC Muster").performClick();
        clickableWithText(poll, "Abstimmen").performClick();
        // This poll requires a login, so a logged-out reader's vote starts the not-logged-in
        // screen instead of being counted.
        nextStarted(WAViewControllerNotLoggedIn.class);
    }

    @Test
    public void tagTeasersFollowAndUnfollowTheirTag() {
        WAFrontSubCellAboTeaser abo = cell(_front, WAFrontSubCellAboTeaser.class, v -> true);
        clickableWithText(abo, "Folgen").performClick();
        // Following while logged out leads to the not-logged-in screen; the test then logs in and
        // taps the same button again.
        nextStarted(WAViewControllerNotLoggedIn.class);
        login();
        clickableWithText(abo, "Folgen").performClick();
        waitFor("the follow", () -> texts(_front.getWindow().getDecorView()).contains("Du folgst jetzt «Fussball»."));
        assertTrue(texts(abo).contains("Nicht mehr folgen"));
        // The tag label opens a front filtered to that tag, which is passed by name in
        // SYNC_TAG_BY_NAME.
        clickableWithText(abo, "FUSSBALL").performClick();
        assertEquals("Fussball", nextStarted(WAViewControllerFront.class).getStringExtra("SYNC_TAG_BY_NAME"));

        WAFrontSubCellTagTeaser tag = cell(_front, WAFrontSubCellTagTeaser.class, v -> true);
        clickableWithText(tag, "Folgen").performClick();
        waitFor("the follow", () -> texts(tag).contains("Nicht mehr folgen"));
        clickableWithText(tag, "Nicht mehr folgen").performClick();
        waitFor("the unfollow", () -> texts(tag).contains("Folgen") && !texts(tag).contains("Nicht mehr folgen"));
        // The confirmation message appears on the front's window rather than inside the cell, so
        // the whole decor view is searched.
        waitFor("the unfollow at the stand-in", () -> texts(_front.getWindow().getDecorView()).contains("Du folgst nicht mehr «Digital»."));
    }

    @Test
    public void authorTeaserFollowsAndContactsTheAuthor() {
        WAFrontSubCellAuthorTeaser author = cell(_front, WAFrontSubCellAuthorTeaser.class, v -> true);
        login();
        clickableWithText(author, "Folgen").performClick();
        waitFor("the follow", () -> texts(author).contains("Nicht mehr folgen"));
        waitFor("the follow at the stand-in", () -> texts(_front.getWindow().getDecorView()).contains("Du folgst jetzt «Anna Beispiel»."));

        List<ImageButton> buttons = new ArrayList<>();
        // The predicate adds every image button in layout order and returns false, so find walks
        // the whole cell instead of stopping at the first; index 0 is the twitter button and index
        // 1 the mail button.
        find(author, ImageButton.class, v -> !buttons.add((ImageButton) v));
        buttons.get(0).performClick();
        Intent twitter = nextStarted();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("http://twitter.com/anna_beispiel", twitter.getDataString());
        buttons.get(1).performClick();
        // The mail button's start wraps the mail intent in EXTRA_INTENT, which carries the SENDTO
        // action and the address.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("anna.beispiel@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void tagTeaserFollowAnsweredAfterTheReaderOpenedTheTagIsTakenInStride() {
        login();
        WAFrontSubCellTagTeaser tag = cell(_front, WAFrontSubCellTagTeaser.class, v -> true);
        clickableWithText(tag, "Folgen").performClick();
        // The tag is opened before the follow's reply has been awaited; the front is then paused
        // and stopped as leaving it would, and the tag front started from the queued intent must
        // still show the confirmation.
        clickableWithText(tag, "DIGITAL").performClick();
        Intent tagFront = nextStarted(WAViewControllerFront.class);
        _frontController.pause().stop();
        WAViewControllerFront digital = start(WAViewControllerFront.class, tagFront).get();
        waitFor("the follow", () -> texts(digital.getWindow().getDecorView()).contains("Du folgst jetzt «Digital»."));
    }

    @Test
    public void followRefusedForAnEndedSessionIsSentAgainAsAFollow() throws Exception {
        WAFrontSubCellTagTeaser tag = cell(_front, WAFrontSubCellTagTeaser.class, v -> true);
        login();
        // the stand-in forgets the session and no longer takes the stored password: code 2003
        _server.stop();
        _server = StandInServer.start(StandInServer.PORT);
        app().getSharedPreferences("WatsonSharedPreferences", Context.MODE_PRIVATE).edit().putString("WA_USER_PWD", "veraltet").commit();
        clickableWithText(tag, "Folgen").performClick();
        // The refusal is answered asynchronously, so the test waits until it has queued an
        // activity start.
        waitFor("the dashboard", () -> shadowOf(app()).peekNextStartedActivity() != null);
        nextStarted(WAViewControllerNotLoggedIn.class);
        login();
        // After a real login the retried tap must arrive as a follow, not an unfollow, which both
        // the button text and the message confirm.
        clickableWithText(tag, "Folgen").performClick();
        waitFor("the follow", () -> texts(tag).contains("Nicht mehr folgen")
                && texts(_front.getWindow().getDecorView()).contains("Du folgst jetzt «Digital»."));
    }

    /**
     * Logs in through the controller and blocks until it reports a session, so later taps act as
     * those of a logged-in reader.
     */
    private void login() {
        WAController controller = _front.getController();
        controller.loginWithEmail("leserin@example.com", "geheim123", null);
        waitFor("the login", controller::isLoggedIn);
    }

    /**
     * Fetches the server's tag layout JSON over HTTP; an I/O failure becomes a test failure
     * instead of a checked exception.
     */
    private static String layoutJson() {
        try (InputStream in = new URL("http://127.0.0.1:" + StandInServer.PORT + "/api/1.0/tags/layout.json").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
