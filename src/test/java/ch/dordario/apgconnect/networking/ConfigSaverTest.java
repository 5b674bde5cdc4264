/*
 * Parses server replies with Moshi into ConfigSaver, calls save, and reads the result back through
 * KeywordsStore, UserIdStore and PreferenceStore. The tests cover how values are changed on
 * saving, what a reply without configs or with a disabled config does, and how a stored config
 * that no longer parses is read.
 */
package ch.dordario.apgconnect.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.dordario.apgconnect.config.LocationConfig;
import ch.dordario.apgconnect.storage.KeywordsStore;
import ch.dordario.apgconnect.storage.PreferenceStore;
import ch.dordario.apgconnect.storage.SharedStore;
import ch.dordario.apgconnect.storage.UserIdStore;

import com.squareup.moshi.Moshi;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A server reply read as NetworkService reads it and saved where the SDK's parts read it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSaverTest {
    /**
     * Built once with PrimitiveJsonAdapters and shared by both tests. save looks up the
     * ConfigSaver adapter on each call.
     */
    private static final Moshi MOSHI = new Moshi.Builder().add(new PrimitiveJsonAdapters()).build();

    @Test
    public void aReplyIsSavedForTheKeywordsUserIdAndScanConfigs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A full reply with keywords, a user ID, a gps config with filter_time 0 and an ibeacon
        // config with no regions.
        save(app, "{\"user_id\":\"apg-1\",\"keywords\":[\"news\",\"sport\"],\"config\":{"
                + "\"gps\":{\"enabled\":true,\"mode\":2,\"scan_time\":-1,\"delay_time\":60,\"filter_time\":0},"
                + "\"ibeacon\":{\"enabled\":true,\"regions\":[]}}}");

        assertEquals(Set.of("news", "sport"), new KeywordsStore(app).getKeywords());
        assertEquals("apg-1", new UserIdStore(app).getUserId());
        PreferenceStore store = new PreferenceStore(app);
        LocationConfig gps = store.gpsValue().get();
        assertEquals(2, (int) gps.getMode());
        assertEquals(-1, (int) gps.getScanTime());
        // delay_time 60 in the reply reads back as 60000, so the stored delay is in milliseconds.
        assertEquals(60000, (int) gps.getDelayTime());
        // filter_time 0 in the reply reads back as 120, so zero is not kept as sent.
        assertEquals(120, gps.getFilterTime());
        assertTrue(store.ibeaconValue().get().isEnabled());

        // A reply without configs keeps the stored ones; a disabled gps config stops reporting.
        save(app, "{\"user_id\":\"apg-1\",\"keywords\":[\"news\"]}");
        assertEquals(2, (int) store.gpsValue().get().getMode());
        // enabled false together with mode 2 reads back as mode 0. A reply without keywords leaves
        // the stored ones in place.
        save(app, "{\"config\":{\"gps\":{\"enabled\":false,\"mode\":2}}}");
        assertEquals(0, (int) store.gpsValue().get().getMode());
        assertTrue(new KeywordsStore(app).getKeywords().contains("news"));
    }

    /** A stored config that no longer fits its class reads as the default until a reply replaces it. */
    @Test
    public void aStoredConfigThatNoLongerFitsReadsAsTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // String values where LocationConfig expects a boolean and a number, so the stored JSON
        // cannot be read into the class.
        new SharedStore(app, true).putString("gps", "{\"enabled\":\"yes\",\"mode\":\"continuous\"}");
        PreferenceStore store = new PreferenceStore(app);
        // Mode 0 is the default that the unreadable config falls back to.
        assertEquals(0, (int) store.gpsValue().get().getMode());

        save(app, "{\"config\":{\"gps\":{\"enabled\":true,\"mode\":1}}}");
        assertEquals(1, (int) store.gpsValue().get().getMode());
    }

    /**
     * Parses the reply and saves it under the Application context, as one server round trip would.
     */
    private static void save(Application app, String reply) throws Exception {
        MOSHI.adapter(ConfigSaver.class).fromJson(reply).save(app);
    }
}
