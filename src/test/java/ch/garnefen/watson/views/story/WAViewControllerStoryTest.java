/*
 * Exercises the story screen against a local StandInServer that is started before each test and
 * stopped after it, so a single test can stop and restart the backend. Stories are opened either
 * by a deep link that passes through the loading screen and the front, or directly by id through
 * openById. The tests check the loaded article URL and its query, and the offline screen with its
 * reload button. They also check that the header hides on scroll, that the server's message shows
 * for an unknown story, and that the tag cloud button and the native sharing link work.
 */
package ch.garnefen.watson.views.story;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoElementDoubleClick;
import ch.garnefen.watson.views.front.WAStickyListView;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellTeaser;
import ch.garnefen.watson.views.customViews.WAOfflineScreen;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;
import ch.garnefen.watson.views.menu.WAViewTagCloudMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAViewControllerStoryTest {
    private static final String BASE = "http://127.0.0.1:18080";
    /**
     * One server per test; the field is null once a test has stopped it, which the teardown
     * checks.
     */
    private StandInServer _server;

    @Before
    public void startServer() throws Exception {
        _server = StandInServer.start(StandInServer.PORT);
        prepareDevice();
        returningUser();
    }

    @After
    public void stopServer() {
        // Resets the static ad target so a value set during one test does not carry over to the
        // next.
        WAVoElementDoubleClick.testingAdTarget = null;
        if (_server != null) {
            _server.stop();
        }
    }

    @Test
    public void tappingAFrontTeaserLoadsTheStoryPage() {
        // The link carries _adspreview=probe, and the story URL must end with that same query, so
        // the parameter passes from the launch link through to the story.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("watson://open?_adspreview=probe")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals("the launch link reaches the launcher", WAViewControllerLoadingScreen.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(WAViewControllerLoadingScreen.class, link);
        WAViewControllerFront front = startNext(WAViewControllerFront.class);
        WAStickyListView list = front.findViewById(R.id.front_table_view);
        waitFor("the front", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListView listView = list.getListView();
        WAFrontSubCellTeaser teaser = null;
        // Scans list positions from 0 upward and stops at the first row that holds a
        // WAFrontSubCellTeaser.
        for (int i = 0; teaser == null; i++) {
            teaser = find(list.getAdapter().getView(i, null, listView), WAFrontSubCellTeaser.class);
        }
        tap(teaser);

        WAViewControllerStory story = startNext(WAViewControllerStory.class);
        String loaded = shadowOf((WebView) story.findViewById(R.id.story_webview)).getLastLoadedUrl();
        // The teaser must lead to article 100000002 in the Sport section; the part after the dash
        // is not checked.
        assertTrue(loaded, loaded.startsWith(BASE + "/Sport/articles/100000002-"));
        assertTrue(loaded, loaded.endsWith("?_adspreview=probe"));
    }

    @Test
    public void aStoryByIdFromAPushIsFetchedAndLoadedWithItsSource() {
        // The source "push" must come back as utm_source=push on the article URL.
        WAViewControllerStory story = openById(100000003, "push");
        WebView webView = story.findViewById(R.id.story_webview);
        // The URL is awaited because a story opened by id is fetched before it is loaded.
        waitFor("the article", () -> shadowOf(webView).getLastLoadedUrl() != null);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(BASE + "/International/articles/100000003-"));
        assertTrue(loaded, loaded.endsWith("?utm_source=push"));
    }

    @Test
    public void withoutBackendTheOfflineScreenShowsAndReloadFetchesAgain() throws Exception {
        // The server is stopped and the field cleared so the teardown skips it; the story then
        // opens with no backend.
        _server.stop();
        _server = null;
        WAViewControllerStory story = openById(100000003, null);
        waitFor("the offline screen", () -> story.findViewById(R.id.story_offline_screen) != null);
        // The server is back before the reload, yet nothing may have been loaded until the reload
        // button is pressed.
        _server = StandInServer.start(StandInServer.PORT);
        WebView webView = story.findViewById(R.id.story_webview);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        ((WAOfflineScreen) story.findViewById(R.id.story_offline_screen)).btnReload.performClick();
        waitFor("the article after reload", () -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    @Test
    public void scrollingDownHidesTheHeaderAndScrollingUpShowsIt() {
        WAViewControllerStory story = openById(100000003, null);
        View header = story.findViewById(R.id.story_header);
        WebView webView = story.findViewById(R.id.story_webview);
        // Scrolling down by 500 pixels must move the header up by its full layout height, and
        // scrolling back to the top restores 0; the delta of 0 demands exact values.
        webView.scrollTo(0, 500);
        assertEquals(-header.getLayoutParams().height, header.getTranslationY(), 0f);
        webView.scrollTo(0, 0);
        assertEquals(0f, header.getTranslationY(), 0f);
    }

    @Test
    public void anUnknownStoryShowsTheServersMessage() {
        // The server does not know id 999999999, and its message must appear in an alert dialog.
        openById(999999999, null);
        waitFor("the alert", () -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains("Diesen Artikel gibt es nicht."));
    }

    @Test
    public void theTagCloudButtonOpensTheMenu() {
        WAViewControllerStory story = openById(100000003, null);
        story.findViewById(R.id.story_btn_tag_cloud).performClick();
        // Advances the main looper by one second so the menu's opening has run before its
        // visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View menu = find(story.findViewById(R.id.story_content), WAViewTagCloudMenu.class);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void theNativeSharingLinkOpensTheShareChooser() {
        WAViewControllerStory story = openById(100000003, null);
        WebView webView = story.findViewById(R.id.story_webview);
        waitFor("the article", () -> shadowOf(webView).getLastLoadedUrl() != null);
        // Calls the web view client directly with the watson scheme URL, as a tap on the share
        // link would; what it starts must be a chooser that wraps a share intent whose text holds
        // the article path.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "watson://actions/native_sharing");
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/International/articles/100000003-"));
    }

    /**
     * Builds a story intent from an id and a source; a null source is put as a null extra.
     */
    private static WAViewControllerStory openById(int storyId, String utmSource) {
        Intent intent = new Intent(app(), WAViewControllerStory.class);
        intent.putExtra("STORY_ID", storyId);
        intent.putExtra("STORY_UTM_SOURCE", utmSource);
        return start(WAViewControllerStory.class, intent).get();
    }

    /**
     * Sends a down and an up at (1, 1), 50 ms apart, then runs one second of main looper time so
     * click handling and any activity start have happened.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
