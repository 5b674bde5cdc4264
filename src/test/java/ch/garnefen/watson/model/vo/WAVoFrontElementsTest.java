/*
 * Builds front element value objects from small JSON snippets and checks the display rules that
 * the front cells read from them: live ticker versus share and comment bubbles on teasers, title
 * shortening in small clusters, slideshow paging, the ad sizes a cell can take and the poll login
 * flags. Teasers get a bare cluster from the helper at the end, with only size, mask and type set,
 * so each rule can be tied to those three values.
 */
package ch.garnefen.watson.model.vo;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the front cells read from their element value objects. */
@RunWith(RobolectricTestRunner.class)
public class WAVoFrontElementsTest {

    @Test
    public void teaserShowsItsLiveTickerInsteadOfBubblesExceptInSmallClusters() throws Exception {
        JSONObject live = new JSONObject("{\"story_id\":1,\"title\":\"Derby\",\"liveticker_id\":501,\"teaser_icon_live\":true}");
        // Index 0 in a one-cell default cluster: the live ticker is shown and takes the place of
        // the bubbles.
        WAVoElementTeaser plain = WAVoElementTeaser.jsonToVo(live, 0, cluster(WAVoCluster.WAClusterSize.WAClusterSize_1Cell, 1, WAVoCluster.WAClusterType.WAClusterType_Default));
        assertTrue(plain.frontLiveTickerIsVisible());
        assertFalse(plain.frontBubblesIsVisible());

        // The same live teaser at index 1 of a three-cell theme cluster, and at index 0 of a
        // three-cell cluster with mask 7, both hide the ticker.
        WAVoElementTeaser themed = WAVoElementTeaser.jsonToVo(live, 1, cluster(WAVoCluster.WAClusterSize.WAClusterSize_3Cells, 5, WAVoCluster.WAClusterType.WAClusterType_Theme));
        WAVoElementTeaser small = WAVoElementTeaser.jsonToVo(live, 0, cluster(WAVoCluster.WAClusterSize.WAClusterSize_3Cells, 7, WAVoCluster.WAClusterType.WAClusterType_Default));
        assertFalse(themed.frontLiveTickerIsVisible());
        assertFalse(small.frontLiveTickerIsVisible());

        // Removing the ticker id changes the shared JSON object, so this has to come after the
        // three teasers above are built; without the id, the bubbles come back in the one-cell
        // cluster.
        live.remove("liveticker_id");
        assertTrue(WAVoElementTeaser.jsonToVo(live, 0, cluster(WAVoCluster.WAClusterSize.WAClusterSize_1Cell, 1, WAVoCluster.WAClusterType.WAClusterType_Default)).frontBubblesIsVisible());
    }

    @Test
    public void teaserBubblesNeedFiveSharesAndAnOpenDiscussion() throws Exception {
        WAVoCluster cluster = cluster(WAVoCluster.WAClusterSize.WAClusterSize_1Cell, 1, WAVoCluster.WAClusterType.WAClusterType_Default);
        // The share counts add up to 3 + 1 = 4 here and 3 + 2 = 5 below; only the second teaser
        // has a discussion_id.
        WAVoElementTeaser four = WAVoElementTeaser.jsonToVo(new JSONObject(
                "{\"social_shares\":{\"facebook\":3,\"twitter\":1},\"comments_count\":9}"), 0, cluster);
        WAVoElementTeaser five = WAVoElementTeaser.jsonToVo(new JSONObject(
                "{\"social_shares\":{\"facebook\":3,\"twitter\":2},\"comments_count\":9,\"discussion_id\":7}"), 0, cluster);
        assertFalse(four.frontSocialMediaBubbleIsVisible());
        assertFalse(four.frontCommentsBubbleIsVisible());
        assertTrue(five.frontSocialMediaBubbleIsVisible());
        assertTrue(five.frontCommentsBubbleIsVisible());
    }

    @Test
    public void tinyClusterTeaserShortensItsTitleAtAWord() throws Exception {
        // The title has 21 words: "Zwanzig", then 19 times "Worte", then "Ende".
        String title = "Zwanzig Worte " + "Worte ".repeat(18) + "Ende";
        JSONObject json = new JSONObject().put("title", title);
        WAVoElementTeaser tiny = WAVoElementTeaser.jsonToVo(json, 0, cluster(WAVoCluster.WAClusterSize.WAClusterSize_3Cells, 8, WAVoCluster.WAClusterType.WAClusterType_Default));
        WAVoElementTeaser big = WAVoElementTeaser.jsonToVo(json, 0, cluster(WAVoCluster.WAClusterSize.WAClusterSize_1Cell, 1, WAVoCluster.WAClusterType.WAClusterType_Default));
        // In the three-cell cluster with mask 8 the title is cut to its first 17 words and ends
        // with "...", so the cut falls after a whole word; the one-cell cluster keeps all 21
        // words.
        assertEquals("Zwanzig Worte " + "Worte ".repeat(15).trim() + "...", tiny.getFrontTitle());
        assertEquals(title, big.getFrontTitle());
    }

    @Test
    public void slideshowPagesAreItsImagesAndCountOnlyRealPageChanges() throws Exception {
        // Three elements, of which only the two "img" entries carry an image URL; the "text" entry
        // is no page.
        WAVoElementGallery gallery = WAVoElementGallery.jsonToVo(new JSONObject("{\"data\":{\"id\":301,\"title\":\"Schnee\",\"elements\":["
                + "{\"type\":\"img\",\"imgdb_url\":\"/imgdb/a.png\"},{\"type\":\"text\"},{\"type\":\"img\",\"imgdb_url\":\"/imgdb/b.png\"}]}}"));
        assertEquals(2, gallery.getTotalPages());
        // Each page item also carries the total page count, here 2.
        assertEquals(2, gallery.items.get(1).totalPages);
        // Setting the page the gallery already shows answers false, and moving to page 1 answers
        // true, so only real page changes are counted.
        assertFalse(gallery.setPageIndexAndTrackWemf(0, false, true));
        assertTrue(gallery.setPageIndexAndTrackWemf(1, false, true));
        // The first-interaction answer is true only once; asking again gives false.
        assertTrue(gallery.isFirstUserInteraction());
        assertFalse(gallery.isFirstUserInteraction());
    }

    @Test
    public void dfpAdTakesOnlySizesNarrowerThanTheCellAndFilledTargeting() throws Exception {
        DDUtils.initActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Three appearances: 320 by 50, 300 by 250 and one with width 0.
        WAVoElementDoubleClick ad = WAVoElementDoubleClick.jsonToVo(new JSONObject("{\"ad_unit_id\":\"/1000/front\","
                + "\"appearance\":[{\"width\":320,\"height\":50},{\"width\":300,\"height\":250},{\"width\":0,\"height\":90}],"
                + "\"spamload\":{\"pos\":\"front_1\",\"section\":\"\"}}"));
        // At width 320 only the 300-wide size is kept, since 320 is not narrower than 320.
        AdSize[] atWidth320 = ad.getAdSizesForScreenWidth(320);
        assertEquals(1, atWidth320.length);
        assertEquals(300, atWidth320[0].getWidth());
        // At width 360 both 320 and 300 are narrower, but only two sizes come back, so the
        // zero-width entry is left out as well.
        assertEquals(2, ad.getAdSizesForScreenWidth(360).length);
        // The empty "section" value is dropped and only "pos" is kept in the targeting map.
        assertEquals(Map.of("pos", "front_1"), ad.profileTargeting);
    }

    @Test
    public void pollNeedsALoginUnlessItIsPublic() throws Exception {
        // is_public true gives no login requirement; "answered" is read into userHasVoted.
        WAVoElementPoll open = WAVoElementPoll.jsonToVo(new JSONObject("{\"poll_id\":401,\"is_public\":true,\"answered\":false}"));
        WAVoElementPoll closed = WAVoElementPoll.jsonToVo(new JSONObject("{\"poll_id\":402,\"is_public\":false,\"answered\":true}"));
        assertFalse(open.requiresUserLogin);
        assertFalse(open.userHasVoted);
        assertTrue(closed.requiresUserLogin);
        assertTrue(closed.userHasVoted);
    }

    /**
     * Only size, mask and type are set; every other cluster field keeps the default of a new
     * WAVoCluster.
     */
    private static WAVoCluster cluster(WAVoCluster.WAClusterSize size, int mask, WAVoCluster.WAClusterType type) {
        WAVoCluster cluster = new WAVoCluster();
        cluster.clusterSize = size;
        cluster.clusterMask = mask;
        cluster.clusterType = type;
        return cluster;
    }
}
