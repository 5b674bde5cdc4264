/*
 * Checks how a story's links lead into WAViewControllerInAppBrowser and what the browser then does
 * with links. Before each test a story screen is started and the recorded launches are cleared, so
 * that startNext returns the browser that the test's link opened. Each test calls the
 * WebViewClient's URL hooks directly, without any network.
 */
package ch.garnefen.watson.views.inAppBrowser;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import ch.garnefen.watson.R;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAViewControllerInAppBrowserTest {
    private static final String BASE = "http://127.0.0.1:18080";
    private WAViewControllerStory _story;

    /** A story screen, whose page links lead to the in-app browser; no backend is needed. */
    @Before
    public void openStory() {
        // The story id picks the content; the started-activity queue is cleared last so that it
        // holds only launches made by the test.
        prepareDevice();
        Intent intent = new Intent(app(), WAViewControllerStory.class);
        intent.putExtra("STORY_ID", 100000001);
        _story = start(WAViewControllerStory.class, intent).get();
        shadowOf(app()).clearNextStartedActivities();
    }

    @Test
    public void aPageLinkInAStoryOpensTheInAppBrowserOnIt() {
        WAViewControllerInAppBrowser browser = openFromStory(BASE + "/w/impressum.html");
        assertEquals(BASE + "/w/impressum.html", shadowOf((WebView) browser.findViewById(R.id.inappbrowser_webview)).getLastLoadedUrl());
    }

    @Test
    public void anImageLinkIsShownInAPageOfItsOwn() {
        WAViewControllerInAppBrowser browser = openFromStory(BASE + "/imgdb/story_blue.png");
        // An image URL is not loaded as a URL: it is wrapped in an HTML page with an img tag and
        // passed to loadDataWithBaseURL.
        String page = shadowOf((WebView) browser.findViewById(R.id.inappbrowser_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<img src=\"" + BASE + "/imgdb/story_blue.png\""));
    }

    @Test
    public void linksStayInTheBrowserUntilThePageHasLoadedThenGoToTheApp() {
        WebView webView = openFromStory(BASE + "/w/impressum.html").findViewById(R.id.inappbrowser_webview);
        String story = BASE + "/Sport/articles/100000002-Derby";
        // Before onPageFinished, the browser does not take over an article link and lets the
        // WebView follow it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, story));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BASE + "/w/impressum.html");
        // After the page has finished loading, the same link is taken over and opens a story
        // screen with id 100000002, read from the article path.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, story));
        assertEquals(100000002, shadowOf(app()).getNextStartedActivity().getIntExtra("STORY_ID", 0));
    }

    @Test
    public void theContinueButtonClosesTheBrowser() {
        // The last argument true asks for the variant whose header has a continue button at child
        // index 1.
        _story.getController().openInAppBrowserWithUrlString(_story, "/w/agb.html", true);
        WAViewControllerInAppBrowser browser = startNext(WAViewControllerInAppBrowser.class);
        Button next = (Button) ((ViewGroup) browser.findViewById(R.id.inappbrowser_header)).getChildAt(1);
        assertEquals("Weiter", next.getText().toString());
        next.performClick();
        assertTrue(browser.isFinishing());
    }

    private WAViewControllerInAppBrowser openFromStory(String link) {
        WebView webView = _story.findViewById(R.id.story_webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        return startNext(WAViewControllerInAppBrowser.class);
    }
}
