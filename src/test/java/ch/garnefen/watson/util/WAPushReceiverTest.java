/*
 * Plays the way a push reaches the app: a RECEIVE broadcast carrying the JSON message, then the
 * WAPushReceiver service that the broadcast starts, run through Robolectric. With no screen open,
 * tests check the posted notifications and the screens their tap intents open; with a screen open,
 * they check the dialog shown instead. The server is started once for the class, and each test
 * begins with a fresh process and a prepared device.
 */
package ch.garnefen.watson.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.front.WAViewControllerFrontPush;
import ch.garnefen.watson.views.inAppBrowser.WAViewControllerInAppBrowserPush;
import ch.garnefen.watson.views.settings.WAViewControllerSettings;
import ch.garnefen.watson.views.story.WAViewControllerStoryPush;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.app;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAPushReceiverTest {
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
    }

    /** What the push service does on the device: the RECEIVE broadcast, then the service it wakes. */
    private static WAPushReceiver deliver(String message) {
        // The category is the app's package name, and the message JSON goes in the "message"
        // extra.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        // Other services may be started as well, so started services are skipped until the one for
        // WAPushReceiver.
        while (!WAPushReceiver.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app()).getNextStartedService();
        }
        // Runs the service with start flags 0 and start id 1, and returns it so callers can see
        // whether it stopped itself.
        return Robolectric.buildService(WAPushReceiver.class, service).create().startCommand(0, 1).get();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tap(Notification notification) throws Exception {
        // Fires the notification's content intent, then idles the main looper so the activity
        // start it leads to is recorded.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void storyPushWhileClosedPostsANotificationThatOpensTheStory() throws Exception {
        // Type "story" with the story id as "p"; the alert body becomes the notification text.
        deliver("{\"aps\":{\"alert\":{\"body\":\"Neuer Artikel\"},\"sound\":\"default\"},\"v\":\"story\",\"p\":\"100000002\",\"id\":11}");
        // The notification is posted asynchronously, so it is waited for.
        waitFor("the notification", () -> notifications().size() == 1);

        Notification notification = notifications().get(0);
        assertEquals("Neuer Artikel", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(notification);
        assertEquals(WAViewControllerStoryPush.class.getName(), opened.getComponent().getClassName());
        assertEquals(100000002, opened.getIntExtra("STORY_ID", 0));
        assertEquals("push", opened.getStringExtra("STORY_UTM_SOURCE"));
    }

    @Test
    public void eachPushTypeWhileClosedOpensItsScreen() throws Exception {
        List<WAPushReceiver> services = java.util.Arrays.asList(
                deliver("{\"aps\":{\"alert\":{\"body\":\"Front\"}},\"v\":\"front\",\"id\":1}"),
                deliver("{\"aps\":{\"alert\":{\"body\":\"Sport\"}},\"v\":\"tag\",\"p\":\"Sport\",\"id\":2}"),
                deliver("{\"aps\":{\"alert\":{\"body\":\"Web\"}},\"v\":\"url\",\"p\":\"http://127.0.0.1:18080/u/impressum\",\"id\":3}"),
                deliver("{\"aps\":{\"alert\":{\"body\":\"Neu\"}},\"v\":\"video\",\"id\":4}"),
                deliver("{\"aps\":{\"alert\":{\"body\":\"Kaputt\"}},\"v\":\"story\",\"p\":\"abc\",\"id\":5}"),
                deliver("{\"aps\":{\"sound\":\"default\"},\"v\":\"front\",\"id\":6}"));
        // Each service stops itself once its message is handled: then no notification is on its way.
        waitFor("the six messages handled", () -> services.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()));
        // Six pushes give four notifications: the four found by text below; the story push whose
        // id "abc" is not a number and the push with no alert body post none.
        assertEquals(4, notifications().size());

        Intent front = tap(notificationWithText("Front"));
        assertEquals(WAViewControllerFrontPush.class.getName(), front.getComponent().getClassName());
        assertNull(front.getStringExtra("SYNC_TAG_BY_NAME"));
        Intent tag = tap(notificationWithText("Sport"));
        assertEquals(WAViewControllerFrontPush.class.getName(), tag.getComponent().getClassName());
        assertEquals("Sport", tag.getStringExtra("SYNC_TAG_BY_NAME"));
        Intent url = tap(notificationWithText("Web"));
        assertEquals(WAViewControllerInAppBrowserPush.class.getName(), url.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/u/impressum", url.getStringExtra("URL_KEY"));
        // A video push opens the same front push screen as a front push.
        assertEquals(WAViewControllerFrontPush.class.getName(), tap(notificationWithText("Neu")).getComponent().getClassName());
    }

    private static Notification notificationWithText(String text) {
        for (Notification notification : notifications()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        // Failing with the text names the missing notification.
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void pushWhileOpenAsksThenOpensAndUnknownTypeOnlyTells() {
        // With the settings screen open, a push is shown as a dialog instead of as a notification.
        Robolectric.buildActivity(WAViewControllerSettings.class).setup();
        deliver("{\"aps\":{\"alert\":{\"body\":\"Neues aus dem Sport\"}},\"v\":\"tag\",\"p\":\"Sport\",\"id\":21}");
        waitFor("the push dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Neues aus dem Sport", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        // Accepting opens the plain front screen, not its push variant, with the tag from "p".
        assertEquals(WAViewControllerFront.class.getName(), opened.getComponent().getClassName());
        assertEquals("Sport", opened.getStringExtra("SYNC_TAG_BY_NAME"));
        // The push that was acted on is collected
        com.dudagroup.collector.Collector.Event view = null;
        // Keeps the last "push.view" event, so a later view wins over an earlier one.
        for (com.dudagroup.collector.Collector.Event event : com.dudagroup.collector.Collector.getSharedCollector().getCollectedEvents()) {
            view = "push.view".equals(event.name) ? event : view;
        }
        // The TreeMap sorts the keys, which gives the string a fixed order to compare against.
        assertEquals("{message=Neues aus dem Sport, type=tag_front, value=Sport}", new java.util.TreeMap<>((java.util.Map<?, ?>) view.properties.get("push_view")).toString());

        // A push without a "v" type only shows its text in a dialog with an OK button.
        deliver("{\"aps\":{\"alert\":{\"body\":\"Nur zur Info\"}},\"id\":22}");
        // Waits for a dialog other than the one already shown for the tag push.
        waitFor("the info dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nur zur Info", shadowOf(info).getMessage().toString());
        assertEquals("OK", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().toUpperCase());
        // No notification is posted for either push while the screen is open.
        assertTrue(notifications().isEmpty());
    }
}
