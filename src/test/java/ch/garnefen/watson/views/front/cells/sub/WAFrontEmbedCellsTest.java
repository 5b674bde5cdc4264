/*
 * Tests the front's embedded-content cells against StandInServer and AdServer. These are web view
 * cells that load pages and route their links, a web view element that moves between recycled
 * cells, the DFP banner with its custom targeting and its teardown when the front is destroyed,
 * and the SDK ad cell that resizes to its served ad and keeps it when scrolled away and back. Each
 * test starts its own front through FrontCells, and the controller is kept so that a test can
 * destroy the front.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.view.View;
import android.webkit.WebView;

import ch.dordario.apgconnect.APGSDKManager;
import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoElementWebView;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.WAStickyListView;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.userInputForm.WAViewControllerUserInputForm;

import backend.AdServer;
import backend.StandInServer;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.velrolia.android.sdk.AditionView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static ch.garnefen.watson.AppTestSupport.app;
import static ch.garnefen.watson.AppTestSupport.waitFor;
import static ch.garnefen.watson.views.front.cells.sub.FrontCells.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web view, filler and advertisement cells, the DFP ad cell with its targeting and the SDK ad cell. */
@RunWith(RobolectricTestRunner.class)
public class WAFrontEmbedCellsTest {
    private static StandInServer _server;
    private org.robolectric.android.controller.ActivityController<WAViewControllerFront> _frontController;
    private WAViewControllerFront _front;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @Before
    public void startTheFront() {
        _frontController = startFrontController();
        _front = _frontController.get();
    }

    @Test
    public void webViewCellsLoadTheirPagesAndRouteTheirLinks() {
        // Cells are picked by the URL their web view last loaded, through webViewShowing.
        WebView weather = webViewShowing(url -> url != null && url.endsWith("/w/wetter.html"));
        assertEquals("http://127.0.0.1:18080/w/wetter.html", shadowOf(weather).getLastLoadedUrl());
        WebView ad = webViewShowing(url -> url != null && url.endsWith("/w/anzeige.html"));
        View adCell = ad;
        // Climbs from the web view up to its cell, since the height is set on the cell's layout
        // params.
        while (!(adCell instanceof WAFrontSubCellWebView)) {
            adCell = (View) adCell.getParent();
        }
        View sized = adCell;
        // On a phone the ad cell's height settles at 100 dp, converted to rounded pixels by
        // DDUtils.
        waitFor("the ad's height on a phone", () -> sized.getLayoutParams().height == DDUtils.dpToPxRounded(100));
        // A link from inside the ad is not loaded in place; it starts a view intent for that URL.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://www.example.com/");
        assertEquals("http://www.example.com/", nextStarted().getDataString());
        // The filler cell loads HTML rather than a URL, so it is found by the data it was given,
        // which holds the open_user_input action link.
        WebView filler = find(cell(_front, WAFrontSubCellWebView.class, v -> {
            WebView view = find(v, WebView.class, w -> true);
            return view != null && shadowOf(view).getLastLoadDataWithBaseURL() != null
                    && shadowOf(view).getLastLoadDataWithBaseURL().data.contains("open_user_input");
        }), WebView.class, w -> true);
        // The app's own scheme link is handled by opening the user input form.
        shadowOf(filler).getWebViewClient().shouldOverrideUrlLoading(filler, "watson://actions/open_user_input");
        nextStarted(WAViewControllerUserInputForm.class);
    }

    @Test
    public void webViewCellRecycledBackToItsElementShowsThePageAgain() throws Exception {
        // list recycling: the element's web view moved on to another cell, then the first cell gets the element again
        WAVoElementWebView weather = WAVoElementWebView.jsonToVo(new JSONObject("{\"external_link\": \"/w/wetter.html\"}"));
        WAFrontSubCellWebView first = new WAFrontSubCellWebView(_front);
        WAFrontSubCellWebView second = new WAFrontSubCellWebView(_front);
        first.setData(weather, _front);
        second.setData(weather, _front);
        first.setData(weather, _front);
        assertSame(weather.webView, first.getChildAt(0));
    }

    @Test
    public void dfpCellRequestsItsAdWithTheApgTargeting() {
        PublisherAdView ad = find(cell(_front, WAFrontSubCellDoubleClick.class, v -> true), PublisherAdView.class, v -> true);
        // The banner counts as loaded once it has a request and is visible.
        waitFor("the DFP ad", () -> ad.getAdRequest() != null && ad.getVisibility() == View.VISIBLE);
        Map<String, List<String>> targeting = ad.getAdRequest().getCustomTargeting();
        // The user and session IDs must equal what the SDK manager reports at this moment.
        assertEquals(List.of("front_1"), targeting.get("pos"));
        assertEquals(List.of("watson-android-apg-token"), targeting.get("api_token"));
        assertEquals(Collections.singletonList(APGSDKManager.getUserID(app())), targeting.get("user_id"));
        assertEquals(Collections.singletonList(APGSDKManager.getSessionID()), targeting.get("session_id"));
        assertTrue(targeting.containsKey("idfa") && targeting.containsKey("apg_keywords"));

        // the front's destroy reaches the banner through its element: a destroyed ad shows nothing
        ad.measure(0, 0);
        assertTrue(ad.getMeasuredHeight() > 0);
        _frontController.pause().stop().destroy();
        ad.forceLayout();
        ad.measure(0, 0);
        assertEquals(0, ad.getMeasuredHeight());
    }

    @Test
    public void sdkAdCellResizesToTheAdFromTheAdServer() {
        WAFrontSubCellAddition cell = cell(_front, WAFrontSubCellAddition.class, v -> true);
        AditionView ad = find(cell, AditionView.class, v -> true);
        WebView page = (WebView) ad.getChildAt(0);
        // The ad SDK loads a page into its child web view; the test waits for that URL and then
        // calls onPageFinished itself, since Robolectric runs no web engine.
        waitFor("the ad page", () -> shadowOf(page).getLastLoadedUrl() != null);
        // the web engine's part: the ad page has loaded
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The view takes the size of the served ad: 250 dp high and 300 dp wide.
        waitFor("the ad's size", () -> ad.getLayoutParams().height == DDUtils.dpToPxRounded(250));
        assertEquals(DDUtils.dpToPxRounded(300), ad.getLayoutParams().width);
        // The ad server must have received a banner request whose path starts with these fixed
        // parameters.
        assertTrue(AdServer.requests().stream().anyMatch(request -> request.startsWith("/1742/banner?sid=4711&wpt=X&mp=")));

        // scrolled away and back, the element shows its ad again without a new request
        int requests = AdServer.requests().size();
        WAStickyListView list = _front.findViewById(R.id.front_table_view);
        // Scrolling to the last row moves the ad row out of view; cell then scrolls back from the
        // top, and the cell found there must hold the same AditionView with no extra request.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor("the list's end", () -> list.getListView().getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        assertSame(ad, find(cell(_front, WAFrontSubCellAddition.class, v -> true), AditionView.class, v -> true));
        assertEquals(requests, AdServer.requests().size());
    }

    /**
     * Returns the web view of the first web view cell whose last loaded URL passes the test; cells
     * without a web view are skipped.
     */
    private WebView webViewShowing(java.util.function.Predicate<String> url) {
        return find(cell(_front, WAFrontSubCellWebView.class, v -> {
            WebView view = find(v, WebView.class, w -> true);
            return view != null && url.test(shadowOf(view).getLastLoadedUrl());
        }), WebView.class, w -> true);
    }
}
