/*
 * Tests WAController's account rules against the local StandInServer. These are how validateResult
 * turns a status and JSON body into an error code, the single silent re-login when a comment is
 * posted without a server session, the UNKNOWN state of a saved user until it is checked, and
 * try-out expiry at start. Each test writes a user into the "WatsonSharedPreferences" store with
 * savedUser before startApp begins a new process whose controller reads that store. Some tests
 * restart the server so that it holds no session. After the last test the class stops the server
 * and begins a new process.
 */
package ch.garnefen.watson.controller;

import android.content.Intent;

import ch.garnefen.watson.model.vo.WAVoRequest;
import ch.garnefen.watson.model.vo.WAVoSessionUser;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import backend.AppApi;
import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account jobs rest on: result codes, the one silent re-login, session states, try-out expiry. */
@RunWith(RobolectricTestRunner.class)
public class WAControllerAccountTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, the try-out window that the last
     * test lands on either side of.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Not final, because tests replace it with a new server on the same port.
     */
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

    /** A fresh app process whose controller starts from the saved state of an earlier run. */
    private static WAController startApp() {
        prepareDevice();
        newProcess();
        return start(WAViewControllerLoadingScreen.class, new Intent(app(), WAViewControllerLoadingScreen.class)).get().getController();
    }

    /**
     * Stores the session user as Gson JSON together with mail, password and try-out creation time;
     * commit writes synchronously, so the values are in place before the next startApp.
     */
    private static void savedUser(boolean tryOut, long tryOutCreated, String password) {
        WAVoSessionUser user = new WAVoSessionUser();
        user.username = "Leserin";
        user.email = "leserin@example.com";
        user.tryOutPhase = tryOut;
        app().getSharedPreferences("WatsonSharedPreferences", 0).edit().putString("WA_SESSION_USER", user.voToGson())
                .putString("WA_USER_MAIL", user.email).putString("WA_USER_PWD", password).putLong("WA_TRYOUT_USER_CREATED", tryOutCreated).commit();
    }

    /**
     * Only statusCode and result are set, and the URL is never requested here; these two fields
     * are what the first test feeds to validateResult.
     */
    private static AMServiceRequest2.VoRequest answer(int status, String body) throws Exception {
        // VoRequest is an inner class, so it needs an enclosing AMServiceRequest2 instance, hence
        // the qualified new.
        AMServiceRequest2.VoRequest request = new AMServiceRequest2(new URL("http://127.0.0.1/"), AMServiceRequest2.WARequestMethod.GET).new VoRequest();
        request.statusCode = status;
        request.result = body;
        return request;
    }

    /**
     * success is a reference that stays null until the controller answers, so the wait ends on any
     * answer, positive or negative.
     */
    private static WAControllerCompletionBlock comment(WAController controller) {
        WAControllerCompletionBlock block = new WAControllerCompletionBlock() {
            @Override
            public void run() {
            }
        };
        controller.commentAdd("Guter Artikel", 7001, -1, null, block);
        waitFor("comment answer", () -> block.success != null);
        return block;
    }

    @Test
    public void resultCodeIsCodeThenErrorElseFatalAndOfflineKeepsItsStatus() throws Exception {
        WAController controller = startApp();
        // A "code" wins over "error" (2002 here even with error 0), "error" alone gives 0, a body
        // with neither gives -1, as does a body that is not JSON, and a status of -3000 is kept as
        // the code with the offline message.
        assertEquals(2002, controller.validateResult(answer(200, "{\"code\":2002,\"error\":0}"), null, null).errorCode);
        assertEquals(0, controller.validateResult(answer(200, "{\"error\":0}"), null, null).errorCode);
        assertEquals(-1, controller.validateResult(answer(200, "{\"message\":\"ok\"}"), null, null).errorCode);
        assertEquals(-1, controller.validateResult(answer(200, "<html>"), null, null).errorCode);
        assertEquals(-3000, controller.validateResult(answer(-3000, null), null, null).errorCode);
        assertEquals("Du bist nicht mit dem Internet verbunden.", controller.validateResult(answer(-3000, null), null, null).message);
        // 2003 is retried only for a request that brings its retry block, and only once
        WAVoRequest request = new WAVoRequest();
        WAControllerCompletionBlock retry = new WAControllerCompletionBlock() {
            @Override
            public void run() {
            }
        };
        // Without a retry block, 2003 comes back unchanged.
        assertEquals(2003, controller.validateResult(answer(200, "{\"code\":2003}"), request, null).errorCode);
        // With a retry block the first call returns -2, meaning the retry is taken; the second
        // call with the same request object returns 2003, because that request has used its one
        // retry.
        assertEquals(-2, controller.validateResult(answer(200, "{\"code\":2003}"), request, retry).errorCode);
        assertEquals(2003, controller.validateResult(answer(200, "{\"code\":2003}"), request, retry).errorCode);
    }

    @Test
    public void callWithoutServerSessionLogsInSilentlyOnceThenRetries() throws Exception {
        savedUser(false, 0, "geheim123");
        WAController controller = startApp();
        // The saved user has a password but no session on the server, so the comment only succeeds
        // through the silent re-login; the stored comment carries the saved username.
        WAControllerCompletionBlock posted = comment(controller);
        assertTrue(posted.message, posted.success);
        assertEquals("Leserin", AppApi.postedComments().get(0).get("username").getAsString());

        // with a password changed elsewhere the re-login fails and the one retry gets the server's refusal
        server.stop();
        // The new server holds no session, and postedComments must stay empty, so the refused
        // comment was not stored.
        server = StandInServer.start(StandInServer.PORT);
        savedUser(false, 0, "veraltet");
        WAControllerCompletionBlock refused = comment(startApp());
        assertFalse(refused.success);
        assertEquals("Bitte melde dich an, um zu kommentieren.", refused.message);
        assertTrue(AppApi.postedComments().isEmpty());
    }

    @Test
    public void savedUserIsUnknownUntilCheckedAndStaysWhenServerIsUnreachable() throws Exception {
        // The empty password rules out a silent re-login, which the final check at the end of this
        // test relies on.
        savedUser(false, 0, "");
        WAController controller = startApp();
        // Right after start the state is UNKNOWN, yet isLoggedIn is already true: a saved user
        // counts as logged in before any server check.
        assertEquals(WAVoSessionUser.SESSION_STATE.UNKNOWN, controller.getSessionUser().getSessionState());
        assertTrue(controller.isLoggedIn());

        // With the server down, invalidateSession fails and the state stays UNKNOWN instead of
        // becoming a logout; finally restarts the server even if an assertion fails.
        server.stop();
        try {
            WAControllerCompletionBlock unreachable = check(controller);
            assertFalse(unreachable.success);
            assertEquals(WAVoSessionUser.SESSION_STATE.UNKNOWN, controller.getSessionUser().getSessionState());
        } finally {
            server = StandInServer.start(StandInServer.PORT);
        }
        // the server knows no session and no password is stored: the user is logged out
        check(controller);
        assertNull(controller.getSessionUser());
    }

    /**
     * Runs invalidateSession and waits until its block's success is set, whatever the outcome.
     */
    private static WAControllerCompletionBlock check(WAController controller) {
        WAControllerCompletionBlock block = new WAControllerCompletionBlock() {
            @Override
            public void run() {
            }
        };
        controller.invalidateSession(block);
        waitFor("session check", () -> block.success != null);
        return block;
    }

    @Test
    public void tryOutUserIsInvalidAndExpiresAtStartAfter24Hours() {
        // Created one minute short of 24 hours ago: the try-out user is kept, but it counts as not
        // logged in and its state is INVALID.
        savedUser(true, System.currentTimeMillis() - DAY + 60_000, "sicher99");
        WAController controller = startApp();
        assertTrue(controller.isTryOutUser());
        assertFalse(controller.isLoggedIn());
        assertEquals(WAVoSessionUser.SESSION_STATE.INVALID, controller.getSessionUser().getSessionState());

        // One minute past 24 hours: the start drops the session user, and waitFor allows for the
        // expiry alert to appear after startApp returns.
        savedUser(true, System.currentTimeMillis() - DAY - 60_000, "sicher99");
        controller = startApp();
        assertNull(controller.getSessionUser());
        waitFor("expiry alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Deine Testphase ist abgelaufen. Bitte bestätige deine E-Mail-Adresse.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
