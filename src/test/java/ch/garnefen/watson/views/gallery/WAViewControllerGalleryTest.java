package ch.garnefen.watson.views.gallery;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.views.customViews.WAOfflineScreen;
import ch.garnefen.watson.views.front.WAStickyListView;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellGallery;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WAViewControllerGalleryTest {
    /**
     * Static so that the class-level start and stop and the tests that restart it all share one
     * server.
     */
    private static StandInServer _server;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @Test
    public void aGalleryLinkInAStoryOpensTheGalleryAtItsSlide() {
        // slide_index is zero-based, while the counter is one-based, so index 1 shows "2/3".
        WAViewControllerGallery gallery = openFromStory("watson://actions/open_gallery_by_id?id=301&slide_index=1");
        waitFor("the slides", () -> texts(gallery.findViewById(R.id.gallery_contentview)).contains("2/3"));
        ViewPager pager = gallery.findViewById(R.id.gallery_view_pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pagingCountsAndATapTogglesTheCaptionsOfAllPages() {
        WAViewControllerGallery gallery = openFromStory("watson://actions/open_gallery_by_id?id=301");
        ViewPager pager = gallery.findViewById(R.id.gallery_view_pager);
        // The pager starts with two page views, the current page and its neighbour.
        waitFor("the pages", () -> pager.getChildCount() == 2);
        pager.setCurrentItem(1);
        waitFor("the page count", () -> texts(gallery.findViewById(R.id.gallery_contentview)).contains("2/3"));

        // Each page's caption is the first LinearLayout that find returns from inside that page.
        List<View> captions = captions(pager);
        // One tap on the image of a single page hides the captions of every page built so far.
        find(pager.getChildAt(0), ImageView.class).performClick();
        for (View caption : captions) {
            assertEquals(View.GONE, caption.getVisibility());
        }
        // A second tap shows them again, and page 1 is checked to prove the change is not limited
        // to the tapped page.
        find(pager.getChildAt(0), ImageView.class).performClick();
        assertEquals(View.VISIBLE, captions.get(1).getVisibility());
    }

    @Test
    public void aRecreatedGalleryShowsItsSlideAgain() {
        prepareDevice();
        // Started directly with GALLERY_ID, without a story, so that the controller can be
        // recreated.
        Intent intent = new Intent(app(), WAViewControllerGallery.class).putExtra(WAViewControllerGallery.GALLERY_ID, "301");
        ActivityController<WAViewControllerGallery> gallery = start(WAViewControllerGallery.class, intent);
        ViewPager pager = gallery.get().findViewById(R.id.gallery_view_pager);
        waitFor("the pages", () -> pager.getChildCount() == 2);
        pager.setCurrentItem(2);
        // Recreation must keep the current slide: page index 2 has to show "3/3" afterwards.
        gallery.recreate();
        waitFor("the slide after recreation", () -> texts(gallery.get().findViewById(R.id.gallery_contentview)).contains("3/3"));
    }

    @Test
    public void theFrontSlideshowHandsItsSlidesToTheGallery() throws Exception {
        prepareDevice();
        returningUser();
        start(WAViewControllerLoadingScreen.class, null);
        WAViewControllerFront front = startNext(WAViewControllerFront.class);
        WAStickyListView list = front.findViewById(R.id.front_table_view);
        waitFor("the front", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        WAFrontSubCellGallery slideshow = null;
        // Builds the front rows one after another until one of them contains the slideshow cell.
        for (int i = 0; slideshow == null; i++) {
            slideshow = find(list.getAdapter().getView(i, null, list.getListView()), WAFrontSubCellGallery.class);
        }
        ImageView fullScreen = null;
        for (int i = 0; fullScreen == null; i++) {
            View child = slideshow.getChildAt(i);
            // The fullscreen control is recognised by the drawable resource it was created from,
            // because it has no id to look up.
            if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.image_gallery_fullscreen) {
                fullScreen = (ImageView) child;
            }
        }
        // Clears earlier started activities so that startNext returns the gallery launched by the
        // click.
        shadowOf(app()).clearNextStartedActivities();
        // With the server down, the gallery can show its slides only from what the slideshow hands
        // over. The finally block restarts the server for the later tests.
        _server.stop();
        try {
            fullScreen.performClick();
            WAViewControllerGallery gallery = startNext(WAViewControllerGallery.class);
            waitFor("the slides", () -> texts(gallery.findViewById(R.id.gallery_contentview)).contains("1/3"));
        } finally {
            _server = StandInServer.start(StandInServer.PORT);
        }
    }

    @Test
    public void withoutBackendTheOfflineScreenShows() throws Exception {
        _server.stop();
        try {
            WAViewControllerGallery gallery = openFromStory("watson://actions/open_gallery_by_id?id=301");
            // Without a backend, the gallery puts a WAOfflineScreen into its content view in place
            // of the slides.
            waitFor("the offline screen", () -> find(gallery.findViewById(R.id.gallery_contentview), WAOfflineScreen.class) != null);
        } finally {
            _server = StandInServer.start(StandInServer.PORT);
        }
    }

    /** A story page's link opens the gallery, as the app does. */
    private static WAViewControllerGallery openFromStory(String link) {
        prepareDevice();
        Intent intent = new Intent(app(), WAViewControllerStory.class);
        intent.putExtra("STORY_ID", 100000005);
        WAViewControllerStory story = start(WAViewControllerStory.class, intent).get();
        WebView webView = story.findViewById(R.id.story_webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        return startNext(WAViewControllerGallery.class);
    }

    /**
     * Returns one caption per page view, in the order of the pager's children.
     */
    private static List<View> captions(ViewGroup pager) {
        List<View> captions = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            captions.add(find(pager.getChildAt(i), LinearLayout.class));
        }
        return captions;
    }
}
