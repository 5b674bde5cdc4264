/*
 * Checks the ad jobs' rules against the StandInServer, which starts once for the class. Profile
 * targeting keys are validated, merged without regard to case and sent in the banner request's
 * p[...] parameter. The served template has its option placeholders filled from the ad, and any
 * that stay unfilled are stripped. Ad files are cached on disk under the Adler-32 sum of their url
 * and fetched again once the copy is gone. Each test builds a fresh AdTestHost, which clears the
 * SDK singletons, so no cache, database or connection state carries over from an earlier test.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import backend.AdServer;
import backend.StandInServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the ad jobs rest on: targeting keys, the template's option placeholders, the file cache. */
@RunWith(RobolectricTestRunner.class)
public class AditionRulesTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test of the class and is stopped in stopServer after the last
        // one.
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void targetingKeysAreCheckedKeptCaseInsensitivelyAndSentAsProfile() throws Exception {
        AditionView view = new AdTestHost().create("4711", true);
        view.addProfileTargetingKey("Ressort", "Sport");
        // This key differs from the one before only in case, so it replaces that entry: the map
        // keeps one entry under the lower-case key, holding the key as last written together with
        // its value.
        view.addProfileTargetingKey("RESSORT", "Kultur");
        view.addProfileTargetingKey("alter", "30-39");
        // A key with a space and a value with a non-ASCII letter must both be refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> view.addProfileTargetingKey("bad key", "x"));
        assertThrows(IllegalArgumentException.class, () -> view.addProfileTargetingKey("ort", "Zürich"));
        // Removal matches regardless of case and reports whether an entry was removed, so the
        // second call finds nothing and returns false.
        assertTrue(view.removeProfileTargetingKey("Alter"));
        assertFalse(view.removeProfileTargetingKey("alter"));
        // Adding the key again leaves two entries for the request to carry.
        view.addProfileTargetingKey("alter", "30-39");
        assertEquals("RESSORT:Kultur", view.getProfileTargetingMap().get("ressort"));

        view.execute();
        AdTestHost.awaitPage(view);
        List<String> requests = AdServer.requests();
        String request = URLDecoder.decode(requests.get(requests.size() - 1), StandardCharsets.UTF_8);
        // The greedy group between "&p[" and "]=" captures the comma-joined profile entries of the
        // decoded request.
        Matcher profile = Pattern.compile("&p\\[(.*)\\]=").matcher(request);
        // 1742 is AdTestHost.NETWORK and 4711 the content unit passed to create, so the request
        // path and the first parameters are fixed.
        assertTrue(request, request.startsWith("/1742/banner?sid=4711&wpt=X&mp=") && profile.find());
        // The entries are compared as a set, because this test does not fix their order in the
        // request.
        assertEquals(Set.of("RESSORT:Kultur", "alter:30-39"), Set.of(profile.group(1).split(",")));
    }

    @Test
    public void optionPlaceholdersAreFilledFromTheAdAndLeftoversRemoved() throws Exception {
        String html = AdTestHost.fetchText(AdTestHost.awaitPage(new AdTestHost().execute("4713", true)));

        // Template placeholders start with "{#|" or "<!--|", and none may survive, whether it was
        // filled or not.
        assertFalse(html, html.contains("{#|") || html.contains("<!--|"));
        for (String filled : new String[] {"min-height: 50px", "border: 1px solid #3e2723", "border-radius: 6px",
                "background: #e65100; color: #ffffff", ">Mehr</button>", "width: 29px; height: 29px",
                "expandedWidth: Number('320')", "expandedHeight: Number('250')", "usesCustomClose: 'true' === 'true'",
                "closeImagePlace: 'top-right'", "animationTime: Number('0.3')", "collapsesAfter: Number('8')",
                "clickUrl: 'http://127.0.0.1:18080/adserver/files/landing.html'"}) {
            // Each expected fragment is an option value from the 4713 ad written into the
            // template's CSS, button or JavaScript settings.
            assertTrue(filled, html.contains(filled));
        }
        // The close image is served from the file cache, under the same cache_ url form as the
        // ad's other images.
        assertTrue(html, Pattern.compile("<img id=\"close\" src=\"http://2130706433:\\d+/cache_\\w+/\\d+\"").matcher(html).find());
    }

    @Test
    public void filesAreCachedUnderTheAdlerSumOfTheirUrlAndFetchedAgainWhenMissing() throws Exception {
        AdTestHost host = new AdTestHost();
        String html = AdTestHost.fetchText(AdTestHost.awaitPage(host.execute("4711", true)));
        Matcher image = Pattern.compile("<img src=\"(http://2130706433:\\d+/cache_(\\w+)/(\\d+))\"").matcher(html);
        assertTrue(html, image.find());
        Adler32 sum = new Adler32();
        sum.update("http://127.0.0.1:18080/adserver/files/rectangle_300x250.png".getBytes(StandardCharsets.UTF_8));
        // The cached file's name is the decimal Adler-32 checksum of the image url's UTF-8 bytes,
        // computed here the same way.
        assertEquals(String.valueOf(sum.getValue()), image.group(3));

        // The cache_ segment names the storage: "external" maps to the app's external files dir,
        // and any other value maps to its internal files dir.
        File dir = image.group(2).equals("external") ? host.activity.getExternalFilesDir(null) : host.activity.getFilesDir();
        File cached = new File(dir, image.group(3));
        byte[] data = Files.readAllBytes(Paths.get("stubs/server/data/ads/files/rectangle_300x250.png"));
        assertArrayEquals(data, Files.readAllBytes(cached.toPath()));
        // Deleting the copy makes the next request through the cache url fetch the image from its
        // origin again. That request must return the same bytes and write the file back.
        assertTrue(cached.delete());
        assertArrayEquals(data, AdTestHost.fetch(image.group(1)));
        assertArrayEquals(data, Files.readAllBytes(cached.toPath()));
    }
}
