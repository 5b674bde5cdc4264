/*
 * Checks the home front's content cells against a local StandInServer. Each test starts a fresh
 * front, scrolls to the cell that shows a given text, and verifies what the cell displays and
 * which activity its tap starts with which extras. Story targets are checked through the teaser
 * passed in VO_ELEMENT_TEASER or through the STORY_ID extra, and tag fronts through
 * SYNC_TAG_BY_NAME. The slideshow test also checks pixel hits and the collector's slideshow.view
 * event.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.front.WAViewControllerSlipper;
import ch.garnefen.watson.views.gallery.WAViewControllerGallery;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import backend.AppApi;
import backend.StandInServer;

import com.dudagroup.collector.Collector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import static ch.garnefen.watson.AppTestSupport.texts;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static ch.garnefen.watson.views.front.cells.sub.FrontCells.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home front's story, slideshow, web view, breaker, multi-teaser and most-read cells render
 * their data from the stand-in and their taps lead where the app sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class WAFrontCellsTest {
    private static StandInServer _server;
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
    public void startFront() {
        // A new front for each test, so taps in one test leave no state for the next.
        _front = FrontCells.startFront();
    }

    @Test
    public void teaserShowsItsLiveTickerAndOpensTheStory() {
        WAFrontSubCellTeaser teaser = cell(WAFrontSubCellTeaser.class, v -> texts(v).contains("Der FC Beispiel führt im Derby"));
        // The live ticker fills in after the cell is shown, so the test waits for its text instead
        // of asserting at once.
        waitFor("the live ticker", () -> texts(teaser).contains("SC Muster"));
        tap(teaser);
        assertStory(100000002);
    }

    @Test
    public void flipperOpensTheSlipperWithItsCards() {
        WAFrontSubCellFlipper flipper = cell(WAFrontSubCellFlipper.class, v -> true);
        assertTrue(texts(flipper).contains("Roboter lernt Kaffee kochen"));
        flipper.performClick();
        // The flipper passes its cards as HTML in the HTML extra, the content that
        // WAViewControllerSlipperTest then sees loaded.
        assertTrue(nextStarted(WAViewControllerSlipper.class).getStringExtra("HTML").contains("Zum Artikel"));
    }

    @Test
    public void themeClusterHeadlineAndSimpleTeaserOpenTheirStories() {
        View theme = cell(WAFrontSubCellThemeCluster.class, v -> texts(v).contains("Skisaison startet mit Kunstschnee"));
        theme.performClick();
        assertStory(100000006);
        View headline = cell(WAFrontSubCellHeadline.class, v -> texts(v).contains("Gipfeltreffen endet ohne Einigung"));
        assertTrue(texts(headline).contains("1"));
        headline.performClick();
        assertStory(100000003);
        View simple = cell(WaFrontSubCellSimpleTeaser.class, v -> texts(v).contains("Roboter lernt Kaffee kochen"));
        simple.performClick();
        assertStory(100000007);
    }

    @Test
    public void slideshowPagesAndOpensTheGallery() {
        WAFrontSubCellGallery gallery = cell(WAFrontSubCellGallery.class, v -> true);
        assertTrue(texts(gallery).contains("1/3"));
        int pixels = AppApi.pixelHits().size();
        // The gallery icon pages forward, turning 1/3 into 2/3; the page change sends a pixel and
        // collects a slideshow.view event.
        clickable(gallery, R.drawable.icon_gallery).performClick();
        waitFor("page 2", () -> texts(gallery).contains("2/3"));
        waitFor("the WEMF pixel", () -> AppApi.pixelHits().size() > pixels);
        assertTrue(Collector.getSharedCollector().getCollectedEvents().stream().anyMatch(e -> e.name.equals("slideshow.view")));
        clickable(gallery, R.drawable.image_gallery_fullscreen).performClick();
        nextStarted(WAViewControllerGallery.class);
    }

    @Test
    public void breakerSectionsOpenTheirTagFronts() {
        WASectionHeaderView breaker = cell(WASectionHeaderView.class, v -> texts(v).contains("Mehr aus der Schweiz"));
        breaker.performClick();
        assertEquals("Schweiz", nextStarted(WAViewControllerFront.class).getStringExtra("SYNC_TAG_BY_NAME"));
        // A second section header, found by its own text, routes to a front for its own tag name.
        WASectionHeaderView sticky = cell(WASectionHeaderView.class, v -> texts(v).contains("Sport"));
        sticky.performClick();
        assertEquals("Sport", nextStarted(WAViewControllerFront.class).getStringExtra("SYNC_TAG_BY_NAME"));
    }

    @Test
    public void multiTeaserOpensItsStoriesAndItsTag() {
        WAFrontSubCellMultiTeaser multi = cell(WAFrontSubCellMultiTeaser.class, v -> true);
        WaFrontSubCellMultiTeaserCell row = find(multi, WaFrontSubCellMultiTeaserCell.class, v -> texts(v).contains("Der erste Schnee kommt früher"));
        row.performClick();
        assertEquals(100000005, nextStarted(WAViewControllerStory.class).getIntExtra("STORY_ID", 0));
        find(multi, TextView.class, v -> "SCHWEIZ".equals(((TextView) v).getText().toString())).performClick();
        assertEquals("Schweiz", nextStarted(WAViewControllerFront.class).getStringExtra("SYNC_TAG_BY_NAME"));
    }

    @Test
    public void mostReadBoxShowsThreePagesAndOpensAStory() {
        WAFrontSubCellMostReadBox box = cell(WAFrontSubCellMostReadBox.class, v -> true);
        android.support.v4.view.ViewPager pager = find(box, android.support.v4.view.ViewPager.class, v -> true);
        // The most-read box holds three pages; page index 2 shows the most-shared list.
        assertEquals(3, pager.getAdapter().getCount());
        waitFor("the most-read page", () -> texts(box).contains("MEISTGELESEN"));
        pager.setCurrentItem(2);
        waitFor("the most-shared page", () -> texts(box).contains("MEISTGETEILT"));
        // The text "1" is clicked through its clickable parent; any positive story ID passes,
        // since the order of the list is set by the server.
        clickableWithText(box, "1").performClick();
        assertTrue(nextStarted(WAViewControllerStory.class).getIntExtra("STORY_ID", 0) > 0);
    }

    // helpers

    private static void assertStory(int storyId) {
        // The story screen receives the whole teaser in VO_ELEMENT_TEASER, so the story ID is read
        // from that teaser.
        WAVoElementTeaser teaser = nextStarted(WAViewControllerStory.class).getParcelableExtra("VO_ELEMENT_TEASER");
        assertEquals(storyId, teaser.story_id);
    }

    /**
     * Binds the shared scrolling search in FrontCells to this test's front.
     */
    private <T extends View> T cell(Class<T> type, Predicate<View> matches) {
        return FrontCells.cell(_front, type, matches);
    }

    private static View clickable(View root, int drawable) {
        // Finds the image by the resource ID its drawable was created from, as Robolectric's
        // drawable shadow records it; fails the test when no image matches.
        View found = find(root, ImageView.class, v -> shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable);
        if (found == null) {
            fail("no image " + drawable);
        }
        return found;
    }
}
