/*
 * Checks that BeaconScanConfig and EddystoneConfig, parsed from server JSON by Moshi, build the
 * region filters the scanner gets, each keyed by an identifier. Unnamed regions take an identifier
 * built from their lower-cased ids, and missing ids read as -1 or null. Each config's ranging
 * times come from its regions.
 */
package ch.dordario.apgconnect.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import com.squareup.moshi.Moshi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The region filters the scanner gets from the server's configs, read as the config store reads them. */
@RunWith(RobolectricTestRunner.class)
public class BeaconConfigTest {
    /**
     * A Moshi with no added adapters, so both configs parse with its built-in class adapter.
     */
    private static final Moshi MOSHI = new Moshi.Builder().build();

    @Test
    public void iBeaconRegionsTakeTheirIdsAndRangingTimesFromTheConfig() throws Exception {
        // The first region is full, the second lacks a minor, and the third is named "door" and
        // marked secure.
        BeaconScanConfig config = MOSHI.adapter(BeaconScanConfig.class).fromJson("{\"enabled\":true,\"regions\":["
                + "{\"uuid\":\"F7826DA6-4FA2-4E98-8024-BC5B71E0893E\",\"major\":5,\"minor\":12,\"foreground_ranging_time\":30,\"background_ranging_time\":4},"
                + "{\"uuid\":\"F7826DA6-4FA2-4E98-8024-BC5B71E0893E\",\"major\":6,\"foreground_ranging_time\":10,\"background_ranging_time\":8},"
                + "{\"identifier\":\"door\",\"uuid\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"secure\":true}]}");
        // Keyed by identifier so that the lookups do not depend on list order.
        Map<String, IBeaconRegion> regions = new HashMap<>();
        for (IBeaconRegion region : config.getBeaconRegions()) {
            regions.put(region.getIdentifier(), region);
        }

        // An unnamed region is named by its lower-cased uuid joined by dashes with major and
        // minor: uuid, then "-5-12". Without a minor, only "-6" follows.
        IBeaconRegion full = regions.get("f7826da6-4fa2-4e98-8024-bc5b71e0893e-5-12");
        assertEquals(12, full.getMinor());
        assertEquals(-1, regions.get("f7826da6-4fa2-4e98-8024-bc5b71e0893e-6").getMinor());
        // A named region keeps its name. With secure set, the uuid goes to the secure proximity
        // and the plain proximity stays null.
        IBeaconRegion secure = regions.get("door");
        assertEquals(-1, secure.getMajor());
        assertNull(secure.getProximity());
        assertEquals(UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), secure.getSecureProximity());
        // Here these are the larger of the regions' values: 30 over 10 and 8 over 4. The third
        // region gives none.
        assertEquals(30, config.getForegroundRangingTime());
        assertEquals(8, config.getBackgroundRangingTime());
        // A config with no regions reports -1.
        assertEquals(-1, new BeaconScanConfig().getForegroundRangingTime());
    }

    @Test
    public void eddystoneNamespacesTakeTheirIdsFromTheConfigAndNeverRangeInTheBackground() throws Exception {
        // Namespace ids come in mixed case to show that identifiers are lower-cased.
        EddystoneConfig config = MOSHI.adapter(EddystoneConfig.class).fromJson("{\"enabled\":true,\"regions\":["
                + "{\"namespace_id\":\"EDD1EBEAC04E5DEFA017\",\"instance_id\":\"0000000000A1\",\"foreground_ranging_time\":15},"
                + "{\"namespace_id\":\"edd1ebeac04e5defa018\",\"foreground_ranging_time\":5}]}");
        Map<String, IEddystoneNamespace> namespaces = new HashMap<>();
        for (IEddystoneNamespace namespace : config.getEddystoneNamespaces()) {
            namespaces.put(namespace.getIdentifier(), namespace);
        }

        // The identifier joins the lower-cased namespace and instance with a dash, while
        // getInstanceId keeps the case given.
        assertEquals("0000000000A1", namespaces.get("edd1ebeac04e5defa017-0000000000a1").getInstanceId());
        assertNull(namespaces.get("edd1ebeac04e5defa018").getInstanceId());
        assertEquals(15, config.getForegroundRangingTime());
        // No background time is given, yet it reads 0, unlike the -1 an empty iBeacon config
        // reports.
        assertEquals(0, config.getBackgroundRangingTime());
    }
}
