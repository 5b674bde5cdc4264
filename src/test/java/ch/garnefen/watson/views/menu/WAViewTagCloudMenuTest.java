/*
 * Drives the front screen's tag cloud menu against a local StandInServer, which is started once
 * before the class and stopped once after it. The one test opens the menu with a hand-built swipe
 * and checks that the menu's own button closes it and the front's button reopens it. It then reads
 * the navi tags, topics and footer texts, taps a navi tag and inspects the intent that tap starts.
 * Last, it types a search term and follows the first result row into the search page.
 */
package ch.garnefen.watson.views.menu;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.views.front.WAViewControllerFront;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tag cloud menu of the front, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WAViewTagCloudMenuTest {
    /**
     * Shared by every test in the class.
     */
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
    public void swipeOpensTagCloudWhoseTagsSearchAndFooterWork() {
        prepareDevice();
        returningUser();
        WAViewControllerFront front = start(WAViewControllerFront.class, new Intent(app(), WAViewControllerFront.class)).get();
        ViewGroup content = front.findViewById(R.id.front_content);
        // Waits until the content has a non-zero width and shows more than five texts, so the
        // swipe below has real coordinates to work with.
        waitFor("front", () -> content.getWidth() > 0 && texts(content).size() > 5);

        // a swipe in from the right edge opens the menu; its own button closes it, the front's button opens it again
        swipe(content, content.getWidth() - 2, content.getWidth() / 3f);
        // The navi view is only a starting point for finding the menu; its children are the tags
        // checked further down.
        View navi = front.findViewById(R.id.tag_cloud_navi_tag_cloud);
        // Climbs exactly three parents from the navi view to reach the container whose visibility
        // the assertions check, so a change in the menu layout's nesting depth breaks this lookup.
        View menu = (View) navi.getParent().getParent().getParent();
        assertEquals(View.VISIBLE, menu.getVisibility());
        front.findViewById(R.id.tag_cloud_btn_tag_cloud).performClick();
        // Closing is awaited, while reopening below is asserted at once.
        waitFor("menu closed", () -> menu.getVisibility() == View.INVISIBLE);
        front.findViewById(R.id.front_btn_tag_cloud).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        // navi tags and current topics from the stand-in, footer links from base data, app version row
        waitFor("tag cloud", () -> ((ViewGroup) navi).getChildCount() > 0);
        // The collected strings are joined through the list's toString, so contains can match any
        // row and the whole text shows in a failure message.
        String cloud = texts(menu).toString();
        assertTrue(cloud, cloud.contains("SCHWEIZ") && cloud.contains("Aktuelle Themen") && cloud.contains("Wintersport"));
        assertTrue(cloud, cloud.contains("Impressum") && cloud.contains("(App-Version 1.0)"));
        ((ViewGroup) navi).getChildAt(2).performClick();
        // Takes the intent started by tapping the third navi child (index 2), which must carry the
        // tag name "Sport" under SYNC_TAG_BY_NAME.
        Intent tagFront = shadowOf(app()).getNextStartedActivity();
        // The intent and its extras form the failure message, so a wrong key or value is visible
        // at once.
        assertEquals(tagFront.toString() + tagFront.getExtras(), "Sport", tagFront.getStringExtra("SYNC_TAG_BY_NAME"));

        // three letters search: the story count row first, then the matching tags
        ((EditText) front.findViewById(R.id.tag_cloud_input_search)).setText("ter");
        // For the three letters "ter" the list must show four rows: the story count row at
        // position 0 and the matching tags after it, with "Wintersport" at position 3.
        ListView results = front.findViewById(R.id.tag_cloud_table_view);
        waitFor("search results", () -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() == 4);
        String rows = texts(results.getAdapter().getView(0, null, results)) + " " + texts(results.getAdapter().getView(3, null, results));
        assertTrue(rows, rows.contains("6 Artikel gefunden") && rows.contains("Wintersport"));
        // Clicking position 0, the story count row, must show the stories result page, whose web
        // view loads the search URL with the term after the hash.
        results.performItemClick(null, 0, 0);
        View page = front.findViewById(R.id.tag_cloud_stories_result_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://127.0.0.1:18080/u/search?mobile=#ter", shadowOf((android.webkit.WebView) page).getLastLoadedUrl());
    }

    /**
     * Sends a down, two moves and an up at half the view's height, 50 ms apart, going from fromX
     * to toX through their midpoint. With a width of 300 as used above, x runs 298, 199, 100,
     * which is a swipe from right to left.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
