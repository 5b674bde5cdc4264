/*
 * Opens one story screen against the local test server and feeds links to it in two ways: through
 * the story web view's client, as a tap in the page does, or straight to WALinkHandler.handleLink.
 * Most tests then read the intent of the next started activity, and the header message tests read
 * the views added to the story's content. The server runs once for the whole class, while each
 * test starts from a fresh process and device with story 100000001 opened, and the activities
 * started while it opens are cleared so that only the link's own intent is seen.
 */
package ch.garnefen.watson.util;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.gallery.WAViewControllerGallery;
import ch.garnefen.watson.views.settings.WAViewControllerSettings;
import ch.garnefen.watson.views.dashboard.WAViewControllerDashBoard;
import ch.garnefen.watson.views.story.WAViewControllerStory;
import ch.garnefen.watson.views.userInputForm.WAViewControllerUserInputForm;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WALinkHandlerTest {
    /**
     * Links under this base are treated as the app's own host in the tests below; any other host
     * goes to the browser.
     */
    private static final String BASE = "http://127.0.0.1:18080";
    private static StandInServer _server;
    private ActivityController<WAViewControllerStory> _storyController;
    private WAViewControllerStory _story;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for all tests of the class, stopped once they have all run.
        _server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @Before
    public void openStory() {
        // Process and device state are reset before the story opens, so one test's state cannot
        // reach the next.
        newProcess();
        prepareDevice();
        Intent intent = new Intent(app(), WAViewControllerStory.class);
        intent.putExtra("STORY_ID", 100000001);
        _storyController = start(WAViewControllerStory.class, intent);
        _story = _storyController.get();
        // Drops the activities started while the story opened; without this, opened() could return
        // one of them instead of the link's intent.
        shadowOf(app()).clearNextStartedActivities();
    }

    @Test
    public void aStoryLinkInAStoryOpensThatStoryNativelyAndOnlyTheFrontStoryKeepsItsPage() {
        // An article path on the app's own host leads to a native story screen, which is started
        // here and waited for until its web view has loaded the article.
        Intent intent = opened(BASE + "/Sport/articles/100000002-Der-FC-Beispiel");
        WAViewControllerStory next = start(WAViewControllerStory.class, intent).get();
        WebView webView = next.findViewById(R.id.story_webview);
        waitFor("the story", () -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(BASE + "/Sport/articles/100000002-Der-FC-Beispiel", shadowOf(webView).getLastLoadedUrl());
        // Once the newer story is open, the older one no longer has its web view.
        assertNull(_story.findViewById(R.id.story_webview));

        // Bringing the older story back to the front gives it a web view again and takes the newer
        // story's away, so only the story in front keeps its page.
        _storyController.pause().stop().restart().resume();
        WebView again = _story.findViewById(R.id.story_webview);
        waitFor("the older story again", () -> shadowOf(again).getLastLoadedUrl() != null);
        assertNull(next.findViewById(R.id.story_webview));
    }

    @Test
    public void watsonLinksOpenByPathAndOtherHostsOpenTheBrowser() {
        // "/!" plus a number opens that story, and an https link with the same host and an article
        // path gives the number before the first "-".
        assertEquals(100000003, opened("/!100000003").getIntExtra("STORY_ID", 0));
        assertEquals(100000002, opened("https://127.0.0.1:18080/Sport/articles/100000002-Derby").getIntExtra("STORY_ID", 0));
        // A "+" in a tag path becomes a space in the tag name, and the bare path "/" opens the
        // front with no tag.
        assertEquals("Mein Tag", opened(BASE + "/Mein+Tag").getStringExtra("SYNC_TAG_BY_NAME"));
        Intent front = opened("/");
        assertEquals(WAViewControllerFront.class.getName(), front.getComponent().getClassName());
        assertNull(front.getStringExtra("SYNC_TAG_BY_NAME"));
        // Other paths on the app's host open with the full URL, the base put in front of the
        // relative path.
        assertEquals(BASE + "/w/agb.html", opened("/w/agb.html").getStringExtra("URL_KEY"));
        Intent browser = opened("http://example.org/seite");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/seite", browser.getDataString());

        // The dashboard and API paths are answered with false, and no screen is started for them.
        assertFalse(click(BASE + "/users/dashboard/"));
        assertFalse(click("/api/1.0/articles.json"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void mailAndPhoneLinksStartTheirIntents() {
        // A mailto link becomes a send intent, with the address as a one-element array and the
        // subject taken from the query.
        Intent mail = opened("mailto:redaktion@example.com?subject=Hinweis");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"redaktion@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hinweis", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("tel:0441234567", opened("tel:0441234567").getDataString());
    }

    @Test
    public void bridgeActionsOpenTheirScreens() {
        // Bridge links with the watson scheme open their screens both with and without the
        // "actions/" segment.
        assertEquals(WAViewControllerSettings.class.getName(), opened("watson://push_settings").getComponent().getClassName());
        assertEquals(WAViewControllerSettings.class.getName(), opened("watson://actions/push_settings").getComponent().getClassName());
        assertEquals(WAViewControllerDashBoard.class.getName(), opened("watson://actions/w_bubble_click").getComponent().getClassName());
        Intent input = opened("watson://actions/open_user_input");
        assertEquals(WAViewControllerUserInputForm.class.getName(), input.getComponent().getClassName());
        assertTrue(input.getBooleanExtra("IS_USER_REPORTER", false));
        // The gallery id comes through as a string and the slide index as an int.
        Intent gallery = opened("watson://actions/open_gallery_by_id?id=301&slide_index=2");
        assertEquals(WAViewControllerGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("301", gallery.getStringExtra("GALLERY_ID"));
        assertEquals(2, gallery.getIntExtra("GALLERY_SLIDE_INDEX", 0));
        // Without an id, the gallery link starts nothing.
        click("watson://actions/open_gallery_by_id?slide_index=2");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aHeaderMessageShowsInTheScreenUntilItsOkIsTapped() {
        // The text is percent-encoded; decoded, %20 becomes a space, %2C a comma, %2B a plus sign
        // and %25 a percent sign, which gives "Hallo Welt, 1+1 = 200%".
        click("watson://header_message?txt=Hallo%20Welt%2C%201%2B1%20%3D%20200%25&ok_button=1");
        View content = _story.findViewById(android.R.id.content);
        assertTrue(texts(content).contains("Hallo Welt, 1+1 = 200%"));
        // The OK button is the text right after the message in the order texts() lists the
        // content's views.
        String ok = texts(content).get(texts(content).indexOf("Hallo Welt, 1+1 = 200%") + 1);
        assertEquals("OK", ok.trim());
        findText(content, ok).performClick();
        assertFalse(texts(content).contains("Hallo Welt, 1+1 = 200%"));
    }

    @Test
    public void aHeaderMessageWithAnOkButtonAlsoClosesOnASwipeUp() {
        click("watson://header_message?txt=Hallo%20Welt&ok_button=1");
        ViewGroup content = _story.findViewById(android.R.id.content);
        // Climbs from the message's text view up to the box that was added as a direct child of
        // the content view, since the swipe is sent to that box.
        View box = findText(content, "Hallo Welt");
        while (box.getParent() != content) {
            box = (View) box.getParent();
        }
        // Down at y 400, move to y 200, up at y 0: a swipe of 400 pixels upward within 40
        // milliseconds.
        long time = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 400, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 5, 200, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 5, 0, 0));
        assertFalse(texts(content).contains("Hallo Welt"));
    }

    /** The link handler's answer for a link in the story, as its web view asks it. */
    private boolean click(String url) {
        // The story id passed is the one the story was opened with before each test.
        return WALinkHandler.handleLink(url, _story.getController(), _story, 100000001);
    }

    /** The story's web view is told to open the link, as a tap on it in the page does. */
    private Intent opened(String url) {
        WebView webView = _story.findViewById(R.id.story_webview);
        // The web view client must take over the link itself, answering true, and a started
        // activity must follow; the URL is the failure message if none does.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(url, intent);
        return intent;
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null if the tree holds none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
