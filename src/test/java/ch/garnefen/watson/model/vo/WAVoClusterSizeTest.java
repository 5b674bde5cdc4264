/*
 * Loads a hand-written layout table through WAVoClusterSize.initCells, then checks how cells and
 * layouts are found by device width, cluster size and mask. The static table the app reads is
 * saved by reflection before the test and put back after it, so the layouts loaded here do not
 * stay behind for later tests in the same run.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.model.vo.WAVoCluster.WAClusterSize;
import ch.garnefen.watson.model.vo.WAVoCluster.WAClusterType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The base data's cluster layouts: how they are read and looked up by device width, size and mask. */
@RunWith(RobolectricTestRunner.class)
public class WAVoClusterSizeTest {
    /**
     * One layout element; the format arguments fill, in order, cellId, rightOf, belowOf, factorX
     * and factorY, while the title font sizes are the same for every cell.
     */
    private static final String CELL = "{\"cellId\":%d,\"rightOf\":%d,\"belowOf\":%d,\"factorX\":%d,\"factorY\":%d,"
            + "\"titleFontSize\":{\"s\":12,\"m\":16,\"l\":22}}";

    /**
     * The static "clusters" field of WAVoClusterSize, opened once so it can be both read and
     * written back.
     */
    private Field _table;
    private Object _appTable;

    @Before
    public void keepTheAppsTable() throws Exception {
        _table = WAVoClusterSize.class.getDeclaredField("clusters");
        _table.setAccessible(true);
        _appTable = _table.get(null);
    }

    @After
    public void restoreTheAppsTable() throws Exception {
        // Without this, the test's small table would replace the app's layouts for every test that
        // runs after it.
        _table.set(null, _appTable);
    }

    @Test
    public void layoutsAreReadPerDeviceAndLookedUpBySizeAndMask() throws Exception {
        // Cell 0 has -1 for both neighbours and spans 2 by 2, cell 1 sits below 0, and cell 2 is
        // right of 1 and below 0; the trailing string is an element that is no cell object.
        String theme = "{\"type\":\"Theme\",\"size\":3,\"mask\":5,\"gridUnitsX\":2,\"gridUnitsY\":3,\"elements\":["
                + String.format(CELL, 0, -1, -1, 2, 2) + "," + String.format(CELL, 1, -1, 0, 1, 1) + ","
                + String.format(CELL, 2, 1, 0, 1, 1) + ",\"no cell\"]}";
        String oddSize = "{\"size\":9,\"mask\":1,\"gridUnitsX\":1,\"elements\":[" + String.format(CELL, 0, -1, -1, 1, 1) + "]}";
        // The smartphone list holds the theme layout, a layout with size 9 and an entry without
        // elements, while the tablet list holds only the theme layout.
        JSONObject layouts = new JSONObject("{\"SMARTPHONE\":[" + theme + "," + oddSize + ",{\"size\":2,\"mask\":3}],"
                + "\"TABLET\":[" + theme + "]}");
        assertTrue(WAVoClusterSize.initCells(AppTestSupport.app(), layouts));

        List<WAVoClusterCell> cells = WAVoClusterSize.getClusterCellByDevice(480, WAClusterSize.WAClusterSize_3Cells, 5);
        assertEquals("the bad cell is skipped", 3, cells.size());
        // The JSON gives cell 2 the value 1 under rightOf, and the test expects that value in
        // leftOf.
        assertEquals(1, cells.get(2).leftOf);
        assertEquals(0, cells.get(2).belowOf);
        // The JSON gives cell 2 factorX 1 and cell 0 factorY 2; the test expects them as 0.5 and
        // 1, with gridUnitsX 2.
        assertEquals(0.5f, cells.get(2).factorX, 0.001f);
        assertEquals(1f, cells.get(0).factorY, 0.001f);
        assertEquals(WAClusterType.WAClusterType_Theme, WAVoClusterSize.getClusterSizeByDevice(1000, WAClusterSize.WAClusterSize_3Cells, 5).clusterType);
        // At width 1000 the same size and mask still resolve to the theme layout, but at this
        // width no layout is found.
        assertNull(WAVoClusterSize.getClusterSizeByDevice(1000000, WAClusterSize.WAClusterSize_3Cells, 5));
        assertNotNull("a size outside 2..6 is one cell", WAVoClusterSize.getClusterCellByDevice(480, WAClusterSize.WAClusterSize_1Cell, 1));
        assertNull("no elements, no layout", WAVoClusterSize.getClusterSizeByDevice(480, WAClusterSize.WAClusterSize_2Cells, 3));
        // A cluster needs its layout on all three devices.
        assertNull(WAVoCluster.jsonToVo(new JSONObject("{\"size\":3,\"mask\":5}"), WAVoFrontSection.emptySection()));

        assertFalse("an empty table is refused", WAVoClusterSize.initCells(AppTestSupport.app(), new JSONObject("{\"SMARTPHONE\":[]}")));
        // The refused table leaves the layouts loaded above in place, so the same lookup still
        // finds three cells.
        assertEquals(3, WAVoClusterSize.getClusterCellByDevice(480, WAClusterSize.WAClusterSize_3Cells, 5).size());
    }
}
