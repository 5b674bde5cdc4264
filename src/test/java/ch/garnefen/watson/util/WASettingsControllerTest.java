package ch.garnefen.watson.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import ch.garnefen.watson.WASettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings rules, read through the bundled settings_watson.json and styles_watson.json.
 */
@RunWith(RobolectricTestRunner.class)
public class WASettingsControllerTest {

    private Context _context;

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void readerMergesStylesAndPicksBuildAndEnvironmentValues() {
        WASettingsController settings = WASettingsController.sharedInstance(_context);

        // corner_radius is "0" in the settings and "4" in the styles
        assertEquals(4, settings.intForKey("corner_radius"));
        // {debug, release}: a release build reads "release"
        assertEquals("UA-00000000-1", settings.stringForKey("google_analytics_property_id"));
        // per-environment map: the store build reads "store"
        assertEquals("http://127.0.0.1:18080/push/register", settings.stringForKey("push_service_url"));
        // an object that is no such map, and a missing key, read as ""
        assertEquals("", settings.stringForKey("app_rate_alert_threshold"));
        assertEquals("", settings.stringForKey("no_such_key"));
        assertEquals(0xFFE6007E, settings.hexForKey("color_magenta"));
        assertEquals(0, settings.hexForKey("no_such_key"));
    }

    @Test
    public void initializeSettingsSetsColoursRadiusThresholdAndBaseUrls() {
        WASettings.initializeSettings(_context);

        assertEquals(0xFFE6007E, WASettings.WA_COLOR_MAGENTA);
        assertEquals(0xFF009CCC, WASettings.WA_COLOR_CYAN);
        assertEquals(4, WASettings.WA_CORNER_RADIUS);
        assertEquals(3, WASettings.APP_RATE_THRESHOLD);
        assertEquals("http://127.0.0.1:18080", WASettings.WA_BASE_URL.toString());
        assertEquals("http://127.0.0.1:18080", WASettings.WA_BASE_URL_HTTPS.toString());
    }

    @Test
    public void setWatsonHostUsesTheHostAndFallsBackToTheSettings() {
        WASettings.initializeSettings(_context);

        WASettings.setWatsonHost("dev.watson.test:8080", _context);
        assertEquals("http://dev.watson.test:8080", WASettings.WA_BASE_URL.toString());
        assertEquals("https://dev.watson.test:8080", WASettings.WA_BASE_URL_HTTPS.toString());
        assertEquals("dev.watson.test:8080", WASettings.WA_DEV_HOST);

        // a host that gives no URL falls back to the configured one
        WASettings.setWatsonHost("dev.watson.test:port", _context);
        assertNull(WASettings.WA_DEV_HOST);
        assertEquals("http://127.0.0.1:18080", WASettings.WA_BASE_URL.toString());

        WASettings.setWatsonHost("", _context);
        assertNull(WASettings.WA_DEV_HOST);
        assertEquals("http://127.0.0.1:18080", WASettings.WA_BASE_URL_STRING);
        assertEquals("http://127.0.0.1:18080", WASettings.WA_BASE_URL_HTTPS.toString());
    }
}
