/*
 * Drives the ad view end to end against the StandInServer, each test starting from a fresh
 * AdTestHost. The tests cover an inline ad, an unknown unit, offline requests, a network drop
 * during the first install, an interstitial, a view inflated from layout attributes, a view
 * following an AditionScrollView, and error reports. Most tests call execute, then awaitPage,
 * which runs the main looper until the WebView has loaded a cache url. After that they check the
 * page, the observed events, the server's recorded requests or the view's state. finishPage stands
 * in for the web engine's page-finished callback where a test needs the DOM-loaded state.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.database.DatabaseManager;
import com.velrolia.android.sdk.util.Log;

import backend.AdServer;
import backend.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Inline ad and no ad, interstitial, layout-declared and scroll-following view, offline and
 * error reports: the ad view against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AditionViewTest {
    /**
     * Group 1 is the cache storage, internal or external, and group 2 is the cached page's file
     * name.
     */
    private static final Pattern PAGE = Pattern.compile("http://2130706433:\\d+/cache_(internal|external)/(.+)");

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test of the class and is stopped in stopServer.
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void inlineAdIsRequestedCachedFilledServedAndShown() throws Exception {
        AdTestHost host = new AdTestHost();
        AditionView view = host.execute("4711", true);

        String url = AdTestHost.awaitPage(view);
        Matcher page = PAGE.matcher(url);
        assertTrue(url, page.matches());
        // The page name joins network 1742, two ad ids and content unit 4711 with underscores.
        // 9001 is the banner id that the offline test reads back from the database.
        assertEquals("1742_301_9001_4711", page.group(2));
        assertEquals(View.VISIBLE, view.getVisibility());

        String html = AdTestHost.fetchText(url);
        assertFalse(html, html.contains("{#|") || html.contains("<!--|"));
        assertTrue(html.contains("<script src=\"/adsdk.js\"></script>"));
        // The SDK script is served from the cache server's root, so swapping the cache path for
        // adsdk.js gives its url.
        assertTrue(AdTestHost.fetchText(url.replace("cache_" + page.group(1) + "/" + page.group(2), "adsdk.js")).contains("window.mraid = mraid"));
        assertTrue(html.contains("{\"headline\": \"Bergferien 2027\""));
        assertTrue(html.contains("href=\"http://127.0.0.1:18080/adserver/files/landing.html?from=image\""));
        Matcher image = Pattern.compile("<img src=\"(http://2130706433:\\d+/cache_\\w+/\\d+)\"").matcher(html);
        assertTrue(html, image.find());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/ads/files/rectangle_300x250.png")),
                AdTestHost.fetch(image.group(1)));

        // BANNER_RECEIVED carries the ad's JSON data as its payload, once per ad.
        assertEquals(List.of("{\"headline\": \"Bergferien 2027\", \"text\": \"Eine Woche Engadin ab CHF 590\"}"),
                host.payloads(AditionView.LOADING_STATE_BANNER_RECEIVED));
        // DOM_LOADED is fired only from the page-finished callback, so it is counted after
        // finishPage.
        AdTestHost.finishPage(view);
        assertEquals(1, host.payloads(AditionView.LOADING_STATE_DOM_LOADED).size());
        // The ad's size from the server is 300 by 250.
        assertEquals(300, view.getAdWidth());
        assertEquals(250, view.getAdHeight());
    }

    @Test
    public void unknownContentUnitGetsTheNoBannerPage() throws Exception {
        AdTestHost host = new AdTestHost();
        AditionView view = host.execute("9999", true);

        String url = AdTestHost.awaitPage(view);
        // With no ad for the unit, the view loads a page whose name is three underscores.
        assertTrue(url, url.endsWith("/___"));
        assertTrue(AdTestHost.fetchText(url).contains("mraid.fireOsEvent('no_banner'"));
        // Robolectric's WebView runs no script, so the page's no_banner call is made on the bridge
        // by hand.
        AdTestHost.bridge(view).fireOsEvent(AditionView.LOADING_STATE_NO_BANNER, "");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(""), host.payloads(AditionView.LOADING_STATE_NO_BANNER));
        assertTrue(host.payloads(AditionView.LOADING_STATE_BANNER_RECEIVED).isEmpty());
        // With no banner, the ad height stays 0.
        assertEquals(0, view.getAdHeight());
    }

    @Test
    public void offlineTheAdIsNotRequestedAndTheStoredCreativeStays() throws Exception {
        AdTestHost host = new AdTestHost();
        AdTestHost.awaitPage(host.execute("4711", true));
        // The request count so far lets the offline run prove it sends nothing.
        int requests = AdServer.requests().size();

        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the SDK.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The events are cleared so that only the offline run's events are checked.
        host.events.clear();
        AditionView offline = host.execute("4711", true);

        assertEquals(List.of("offline"), host.payloads(AditionView.LOADING_STATE_REQUEST_ERROR));
        assertEquals(requests, AdServer.requests().size());
        // Offline, the view reports "offline" as a request error and hides itself.
        assertEquals(View.GONE, offline.getVisibility());
        // The creative stored by the first run is still in the database.
        AdDAO stored = DatabaseManager.getInstance(host.activity).fetchCreative("4711", "1742", "", "", "", 0, 0);
        assertNotNull(stored);
        assertEquals("9001", stored.bannerId);
    }

    @Test
    public void aNetworkDropOnAFreshInstallLeavesLaterAdsLoading() throws Exception {
        AdTestHost host = new AdTestHost();
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is cut while this thread holds Constants.HTTP_LOCK. Any part of the first
        // job that synchronizes on that lock therefore runs only after the drop.
        synchronized (Constants.HTTP_LOCK) {
            host.execute("4711", true);
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        // This waits up to 250 × 20 ms = 5 s for the SDK's database file to appear, which shows
        // the first job has got that far.
        for (int step = 0; step < 250 && !host.activity.getDatabasePath("adition.db").exists(); step++) {
            Thread.sleep(20);
        }
        // With the network back, a later ad must still load, so the failed first job must not have
        // left the SDK stuck.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        assertTrue(AdTestHost.awaitPage(host.execute("4712", true)).endsWith("/1742_302_9002_4712"));
    }

    @Test
    public void interstitialCoversTheScreenUntilClosed() throws Exception {
        AdTestHost host = new AdTestHost();
        // Passing false keeps the view out of the host layout, as an interstitial.
        AditionView view = host.execute("4712", false);
        assertTrue(AdTestHost.awaitPage(view).endsWith("/1742_302_9002_4712"));
        AdTestHost.finishPage(view);

        view.showInterstitial();
        // showInterstitial wraps the view in an overlay attached to the window's decor view and
        // sets FLAG_FULLSCREEN.
        ViewGroup overlay = (ViewGroup) view.getParent();
        assertEquals(host.activity.getWindow().getDecorView(), overlay.getParent());
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The overlay's second child is the close button, which must have an image.
        ImageView close = (ImageView) overlay.getChildAt(1);
        assertNotNull(close.getDrawable());

        // Clicking close detaches the overlay and clears the fullscreen flag again.
        close.performClick();
        assertNull(overlay.getParent());
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The interstitial ad is 320 wide.
        assertEquals(320, view.getAdWidth());
    }

    @Test
    public void viewDeclaredInALayoutRequestsTheAdOfItsAttributes() throws Exception {
        AdTestHost host = new AdTestHost();
        // The attributes come as compiled layout XML in the library namespace, as a LayoutInflater
        // would pass them.
        AditionView view = new AditionView(host.activity, AdTestHost.layoutAttributes(AditionView.class.getName(),
                "http://schemas.android.com/apk/lib/com.velrolia.android.sdk",
                "content_unit_id", "4711", "network_id", "1742", "keyword", "ski", "human_language", "de",
                "tracking_group_name", "sport"));
        // No execute call is made: attaching the inflated view is enough for it to request its ad.
        host.layout.addView(view);

        assertTrue(AdTestHost.awaitPage(view).endsWith("/1742_301_9001_4711"));
        List<String> requests = AdServer.requests();
        String request = requests.get(requests.size() - 1);
        // The keyword attribute becomes its own query parameter, placed before mp.
        assertTrue(request, request.startsWith("/1742/banner?sid=4711&wpt=X&keyword=ski&mp="));
        // mp is a comma-separated positional list. The language is at index 6 and the tracking
        // group at index 8.
        String[] mp = Uri.parse(request).getQueryParameter("mp").split(",");
        assertEquals("de", mp[6]);
        assertEquals("sport", mp[8]);
    }

    @Test
    public void viewOverAnAditionScrollViewMovesWithItsContent() throws Exception {
        AdTestHost host = new AdTestHost();
        AditionScrollView scroll = new AditionScrollView(host.activity);
        View content = new View(host.activity);
        // A 5000-pixel child makes the scroll view tall enough to scroll 120 pixels.
        content.setMinimumHeight(5000);
        scroll.addView(content);
        host.layout.addView(scroll);
        AditionView view = host.execute("4711", true);
        scroll.setAditionView(view);
        AdTestHost.awaitPage(view);
        // Running the delayed main-looper tasks for 100 ms lets the view reach its resting
        // position before top is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int top = view.getTop();

        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());
        // Scrolling by 120 moves the ad's top up by the same 120.
        assertEquals(top - 120, view.getTop());
    }

    @Test
    public void enabledErrorReportsArePostedToTheReportService() throws Exception {
        AdTestHost host = new AdTestHost();
        // Log's report level is static, so the finally block sets it back to off for the tests
        // that follow.
        Log.setReportLevel(Log.LEVEL_ERRORS);
        try {
            // An empty content unit makes execute throw, and that exception is what gets reported.
            host.execute("", true);
            // This polls up to 250 times, 20 ms apart, for the report the SDK posts in the
            // background.
            for (int step = 0; step < 250 && AdServer.errorReports().isEmpty(); step++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            Log.setReportLevel(Log.LEVEL_OFF);
        }
        JsonObject report = AdServer.errorReports().get(0);
        assertEquals("class java.lang.RuntimeException", report.get("ERROR").getAsString());
        assertTrue(report.get("STACKTRACE").getAsString().contains("ContentUnitID must be set"));
        assertEquals("Exception during execute()", report.get("KEY1").getAsString());
        assertEquals("3", report.get("PERMISSION").getAsString());
        // The report also carries the view's settings, including network 1742.
        assertEquals("1742", report.getAsJsonObject("ADVIEW").get("networkID").getAsString());
    }
}
