/*
 * Checks that the slipper screen, opened through the shared controller from a running story
 * screen, loads the given HTML into its web view against the local base URL, and that tapping the
 * story link inside that HTML starts a story screen for the linked ID.
 */
package ch.garnefen.watson.views.front;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAViewControllerSlipperTest {

    @Test
    public void theFlipperHtmlShowsOnTheBaseUrlAndItsStoryLinkOpensTheStory() {
        prepareDevice();
        Intent intent = new Intent(app(), WAViewControllerStory.class);
        intent.putExtra("STORY_ID", 100000007);
        WAViewControllerStory story = start(WAViewControllerStory.class, intent).get();
        // Drops the activity starts queued so far, so the final assertion reads only the start
        // that the link tap causes.
        shadowOf(app()).clearNextStartedActivities();
        String html = "<p><a href=\"/Digital/articles/100000007-Roboter\">Zum Artikel</a></p>";
        WAController.getSharedInstance(story).openSlipperWithHtml(story, html);
        WAViewControllerSlipper slipper = startNext(WAViewControllerSlipper.class);

        WebView webView = find(slipper.getWindow().getDecorView(), WebView.class);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("http://127.0.0.1:18080", loaded.baseUrl);
        assertEquals(html, loaded.data);
        // Robolectric's web view runs no web engine, so the test calls the page-finished callback
        // itself before simulating the link tap.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        // The relative href resolved against the base URL; true means the app handles the link
        // itself rather than letting the web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:18080/Digital/articles/100000007-Roboter"));
        assertEquals(100000007, shadowOf(app()).getNextStartedActivity().getIntExtra("STORY_ID", 0));
    }
}
