/*
 * Tests WAControllerFront against layout data from the local StandInServer. Before each test,
 * app() prepares the device and an activity, creates WAController's shared instance, and registers
 * an observer that counts notifications; answer() waits for that count to rise and then reads
 * getTagFront. The first test walks the rows of the home front: a zero-height padding row,
 * breaking news, a header web view, rows of header 0 up to a spacer, then Sport rows with defined
 * sizes. The second loads tag 3, then an unknown tag name, and expects the shown rows to be kept
 * and an error alert to appear.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoElementBreakingNews;
import ch.garnefen.watson.model.vo.WAVoElementSpacer;
import ch.garnefen.watson.model.vo.WAVoElementStack;
import ch.garnefen.watson.model.vo.WAVoElementTeaserSlider;
import ch.garnefen.watson.model.vo.WAVoElementWebView;
import ch.garnefen.watson.model.vo.WAVoFrontSection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the front controller turns the backend's layout.json into the list's rows. */
@RunWith(RobolectricTestRunner.class)
public class WAControllerFrontTest {
    private static StandInServer server;

    private Activity _activity;
    private WAControllerFront _front;
    /**
     * Counts observer notices across the whole test; answer() compares it with the value read
     * before it starts waiting.
     */
    private final AtomicInteger _answers = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void app() {
        AppTestSupport.prepareDevice();
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shared controller is created with this activity before the front is built.
        WAController.getSharedInstance(_activity);
        _front = new WAControllerFront(_activity);
        _front.addObserver((observable, data) -> _answers.incrementAndGet());
    }

    /** Runs the looper until the next answer (the notice is posted to the main looper). */
    private List<WAVoCluster> answer() {
        // The count is read first, so only a notice that comes after this call ends the wait.
        int before = _answers.get();
        AppTestSupport.waitFor("the front's answer", () -> _answers.get() > before);
        return _front.getTagFront();
    }

    @Test
    public void homeFrontBecomesPaddingNewsHeaderThenSectionedClusters() {
        _front.syncFrontTag(_activity, false);
        List<WAVoCluster> rows = answer();
        assertTrue(_front.getIsFront());
        // Row 0 is the padding row with height 0.
        assertEquals(0, rows.get(0).heightSmartPhone);
        assertTrue(rows.get(1).data.get(0) instanceof WAVoElementBreakingNews);
        assertTrue(((WAVoElementWebView) rows.get(2).data.get(0)).html.contains("Guten Tag!"));

        // Every row from index 3 up to the first spacer must belong to header 0; the loop stops at
        // the spacer.
        int spacer = 3;
        while (!(rows.get(spacer).data.get(0) instanceof WAVoElementSpacer)) {
            assertEquals(0, rows.get(spacer++).section.headerId);
        }
        // The sticky breaker itself gives no row: the next row is the first of its section.
        WAVoFrontSection sport = rows.get(spacer + 1).section;
        assertEquals("Sport", sport.title);
        assertEquals(1, sport.headerId);
        boolean stack = false;
        boolean slider = false;
        // Every row after the spacer needs a defined cluster size and the very same Sport section
        // object; sliders are 300 high on a phone, and stacks use aspect-ratio sizing and hold at
        // least one index.
        for (WAVoCluster row : rows.subList(spacer + 1, rows.size())) {
            assertNotEquals(WAVoCluster.WAClusterSize.WAClusterSize_Undefined, row.clusterSize);
            assertSame(sport, row.section);
            if (row.data.get(0) instanceof WAVoElementTeaserSlider) {
                slider = true;
                assertEquals(300, row.heightSmartPhone);
            } else if (row.data.get(0) instanceof WAVoElementStack) {
                stack = true;
                assertEquals(WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_AspectRatio, row.specialType);
                assertTrue(((WAVoElementStack) row.data.get(0)).countIndices() > 0);
            }
        }
        // The flags make sure that both a stack and a slider occur at least once.
        assertTrue("phone stack", stack);
        assertTrue("stripe slider", slider);
    }

    @Test
    public void tagFrontSetsItsTagAndAnErrorKeepsTheShownFront() {
        // Tag 3 gives Sport with color #2E8B57, and the front stops being the home front.
        _front.syncTagByTagId(_activity, 3, false);
        List<WAVoCluster> sport = answer();
        assertFalse(_front.getIsFront());
        assertEquals("Sport", _front.getTagName());
        assertEquals(3, _front.getTagId());
        assertEquals(Color.parseColor("#2E8B57"), _front.getTagColor());

        _front.syncTagByTagName(_activity, "Gibt es nicht", true);
        // The unknown name still sends a notice, but getTagFront returns the same list object as
        // before and the tag id stays 3.
        assertSame(sport, answer());
        assertEquals(3, _front.getTagId());
        // The alert is awaited on its own because it can come after the notice.
        AppTestSupport.waitFor("the error alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dieses Thema gibt es nicht.", shadowOf(alert).getMessage().toString());
    }
}
