/*
 * Tests WAControllerTagCloudMenu.searchByString against the local StandInServer: an observer
 * records each notification key, and each search waits for one more notification before it reads
 * getSearchResult. "spo" must give exactly the tags Sport and Wintersport, and "xyz" a single row
 * whose tagId is WA_SPECIAL_SEARCH_NO_RESULT.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;

import ch.garnefen.watson.model.vo.WAVoTag;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.StandInServer;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

/** The search rows of the tag cloud menu when no story matches. */
@RunWith(RobolectricTestRunner.class)
public class WAControllerTagCloudMenuTest {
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
    public void tagHitsWithoutStoriesAreShownAloneAndNoHitGivesNoResultRow() {
        prepareDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shared controller is created with this activity before the menu is built.
        WAController.getSharedInstance(activity);
        WAControllerTagCloudMenu menu = new WAControllerTagCloudMenu(activity);
        List<Object> notified = new ArrayList<>();
        menu.addObserver((observable, key) -> notified.add(key));

        menu.searchByString(activity, "spo");
        waitFor("tag hits", () -> notified.size() == 1);
        assertEquals("[Sport, Wintersport]", names(menu.getSearchResult()));

        menu.searchByString(activity, "xyz");
        // notified keeps growing across searches, so the second search waits for a size of 2.
        waitFor("no result", () -> notified.size() == 2);
        assertEquals(WAControllerTagCloudMenu.WA_SPECIAL_SEARCH_NO_RESULT, menu.getSearchResult().get(0).tagId);
        assertEquals(1, menu.getSearchResult().size());
    }

    /**
     * Joins the tag names in result order with List.toString, for example "[Sport, Wintersport]".
     */
    private static String names(List<WAVoTag> tags) {
        List<String> names = new ArrayList<>();
        for (WAVoTag tag : tags) {
            names.add(tag.tag);
        }
        return names.toString();
    }
}
