/*
 * Builds clusters from JSON that holds only a size and a mask, runs ParseCell.invoke on a single
 * front element, and checks the cluster fields the element changes and the value invoke returns.
 * The @Before step prepares the device, starts a plain Activity and creates the WAController
 * shared instance before any parsing. Unknown elements reduce or undefine their cluster, depending
 * on its mask and the element's position. Breakers create sections or header cells, and ads and
 * stories set heights, special types, element classes and default fonts and colours.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.graphics.Color;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoCluster.WAClusterSize;
import ch.garnefen.watson.model.vo.WAVoCluster.WA_1erClusterSize;
import ch.garnefen.watson.model.vo.WAVoElementFlipper;
import ch.garnefen.watson.model.vo.WAVoElementHeadline;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoFrontSection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules by which one front element shapes its cluster (with the app's bundled layouts). */
@RunWith(RobolectricTestRunner.class)
public class ParseCellTest {
    /**
     * The context handed to every ParseCell, with the app's bundled layouts.
     */
    private Activity _activity;

    @Before
    public void app() {
        AppTestSupport.prepareDevice();
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates the controller shared instance for this Activity before any cell is parsed.
        WAController.getSharedInstance(_activity);
    }

    /**
     * Each cluster starts in a new empty front section with only its size and mask set.
     */
    private static WAVoCluster cluster(int size, int mask) throws Exception {
        return WAVoCluster.jsonToVo(new JSONObject("{\"size\":" + size + ",\"mask\":" + mask + "}"), WAVoFrontSection.emptySection());
    }

    /**
     * Always passes 5 as the second argument and false as the flag. It returns the cell so its
     * getters can be read, and drops the value invoke returns.
     */
    private ParseCell parse(WAVoCluster cluster, int position, String element) throws Exception {
        ParseCell cell = new ParseCell(_activity, 5, cluster.section, cluster, position, false, new JSONObject(element));
        cell.invoke();
        return cell;
    }

    @Test
    public void unknownElementsShrinkOrDropTheirCluster() throws Exception {
        String unknown = "{\"type\":\"hologram\"}";
        WAVoCluster plain = cluster(3, 7);
        // Size 3 and mask 7 with an unknown element at position 1: invoke returns null and the
        // cluster becomes two cells with mask 1.
        assertNull(new ParseCell(_activity, 0, plain.section, plain, 1, false, new JSONObject(unknown)).invoke());
        assertEquals(WAClusterSize.WAClusterSize_2Cells, plain.clusterSize);
        assertEquals(1, plain.clusterMask);

        WAVoCluster themeLead = cluster(3, 5);
        // Mask 5 with the unknown element at position 0 leaves the cluster undefined.
        parse(themeLead, 0, unknown);
        assertEquals(WAClusterSize.WAClusterSize_Undefined, themeLead.clusterSize);

        WAVoCluster theme = cluster(3, 5);
        // The same mask 5 with the unknown element at position 2 keeps two cells, now with mask 4.
        parse(theme, 2, unknown);
        assertEquals(WAClusterSize.WAClusterSize_2Cells, theme.clusterSize);
        assertEquals(4, theme.clusterMask);

        WAVoCluster headlines = cluster(3, 2);
        parse(headlines, 1, unknown);
        // Mask 2 with the unknown element at position 1 also leaves the cluster undefined.
        assertEquals(WAClusterSize.WAClusterSize_Undefined, headlines.clusterSize);
    }

    @Test
    public void breakersStartASectionOrBecomeAHeaderCell() throws Exception {
        WAVoCluster sticky = cluster(1, 1);
        ParseCell cell = parse(sticky, 0, "{\"type\":\"breaker\",\"sticky\":true,\"title\":\"Sport\",\"link\":\"/Sport\"}");
        assertEquals("Sport", cell.getSection().title);
        // The header id comes out as 6 when 5 is passed in, and the new section stores the same
        // id.
        assertEquals(6, cell.getHeaderId());
        assertEquals(6, cell.getSection().headerId);
        // A sticky breaker stops the parse, marks the cell as a sticky spacer and leaves the
        // cluster undefined.
        assertTrue(cell.isAbort());
        assertTrue(cell.isStickySpacer());
        assertEquals(WAClusterSize.WAClusterSize_Undefined, sticky.clusterSize);

        WAVoCluster plain = cluster(1, 1);
        // A non-sticky breaker returns a WAVoFrontSection as the cell's value and makes its
        // cluster fixed-height with positive heights and no bottom padding.
        Object header = new ParseCell(_activity, 5, plain.section, plain, 0, false,
                new JSONObject("{\"type\":\"breaker\",\"sticky\":false,\"title\":\"Mehr\"}")).invoke();
        assertEquals("Mehr", ((WAVoFrontSection) header).title);
        assertEquals(WA_1erClusterSize.WA_1erClusterSize_FixedHeight, plain.specialType);
        assertTrue(plain.heightSmartPhone > 0 && plain.heightTablet > 0 && plain.heightDesktop > 0);
        assertEquals(0, plain.paddingBottom);
    }

    @Test
    public void elementsShapeTheirClusterByType() throws Exception {
        WAVoCluster ad = cluster(1, 1);
        parse(ad, 0, "{\"type\":\"advertisement\",\"height_smartphone\":100,\"aspect_ratio\":1.5}");
        assertEquals(100, ad.heightSmartPhone);
        assertEquals(1.5f, ad.aspectRatio, 0.001f);
        // A second ad with a height of 300 leaves 100 in place, because the cluster already has a
        // size.
        parse(ad, 0, "{\"type\":\"advertisement\",\"height_smartphone\":300}");
        assertEquals("a sized cluster keeps its size", 100, ad.heightSmartPhone);

        WAVoCluster dfp = cluster(1, 1);
        parse(dfp, 0, "{\"type\":\"advertisement_dfp\"}");
        assertEquals(WA_1erClusterSize.WA_1erClusterSize_IntrinsicHeight, dfp.specialType);

        String story = "{\"type\":\"story\",\"story_id\":1,\"title\":\"T\",\"title_font_size\":\"font_l\",\"lead_text_color\":\"2E8B57\"}";
        // A story in a size 3, mask 2 cluster becomes a headline. A null section is accepted.
        assertTrue(new ParseCell(_activity, 0, null, cluster(3, 2), 0, false, new JSONObject(story)).invoke() instanceof WAVoElementHeadline);
        // is_flipper true turns the story into a flipper that wraps a teaser with the given
        // story_id.
        WAVoElementFlipper flipper = (WAVoElementFlipper) new ParseCell(_activity, 0, null, cluster(1, 1), 0, false,
                new JSONObject("{\"type\":\"story\",\"story_id\":2,\"title_font_size\":\"font_m\",\"is_flipper\":true}")).invoke();
        assertEquals(2, flipper.teaser.story_id);
        WAVoCluster theme = cluster(3, 5);
        // A story at position 0 of a size 3, mask 5 cluster gets white lead text on the
        // lead_text_color background and keeps a reference to the same cluster object.
        WAVoElementTeaser lead = (WAVoElementTeaser) new ParseCell(_activity, 0, null, theme, 0, false, new JSONObject(story)).invoke();
        assertEquals(Color.WHITE, lead.leadColor);
        assertEquals(Color.parseColor("#2E8B57"), lead.leadBackgroundColor);
        assertSame(theme, lead.voCluster);
    }

    @Test
    public void aStoryWithoutFontSizeOrWithAnEmptyColourTakesTheDefaults() throws Exception {
        WAVoCluster cluster = cluster(1, 1);
        // Without title_font_size the teaser takes fontSizeL of the first mobile subcell. An empty
        // title_text_color gives opaque black, 0xff000000.
        WAVoElementTeaser teaser = (WAVoElementTeaser) new ParseCell(_activity, 0, null, cluster, 0, false,
                new JSONObject("{\"type\":\"story\",\"story_id\":1,\"title\":\"T\",\"title_text_color\":\"\"}")).invoke();
        assertEquals(cluster.voClusterSizeMobile.subCells.get(0).fontSizeL, teaser.titleFontSizePhone, 0.001f);
        assertEquals(0xff000000, teaser.titleColor);
    }
}
