/*
 * Walks the intro pages shown in a WebView and checks what their links do: the location consent
 * with and without the permission, and the three register-info choices. Each test starts with
 * cleared shared preferences and the intro moved from the welcome page to the location page. A
 * link is followed by reading the shown page's HTML asset, finding the href in it, and passing the
 * resolved URL to the web view client, as a tap would. The results are checked through the next
 * loaded page, the started activity and the completion flags in shared preferences.
 */
package ch.garnefen.watson.views.welcome;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.login.WAViewControllerLoginPad;
import ch.garnefen.watson.views.signup.WAViewControllerSignUp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro pages, the location consent and the three register-info choices. */
@RunWith(RobolectricTestRunner.class)
public class WAViewControllerIntroTest {
    /**
     * Prefix of the loaded page URLs; tap strips it to get the asset name and keeps it when
     * building link targets.
     */
    private static final String ASSETS = "file:///android_asset/";
    private static StandInServer server;

    /**
     * The intro under test, replaced each time newUser runs.
     */
    private WAViewControllerIntro _intro;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newUser() {
        AppTestSupport.prepareDevice();
        // Clears the same preferences file that prefs reads, so no completion flag is left over
        // from an earlier test.
        AppTestSupport.app().getSharedPreferences("WatsonSharedPreferences", 0).edit().clear().commit();
        _intro = AppTestSupport.start(WAViewControllerIntro.class, new Intent(AppTestSupport.app(), WAViewControllerIntro.class)).get();
        assertEquals(ASSETS + "intro_welcome.html", page());
        tap("intro_location.html");
        assertEquals(ASSETS + "intro_location.html", page());
    }

    private WebView webView() {
        // Looks the web view up anew on each call, so it always belongs to the current intro.
        return AppTestSupport.find(_intro.getWindow().getDecorView(), WebView.class);
    }

    private String page() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private SharedPreferences prefs() {
        return AppTestSupport.app().getSharedPreferences("WatsonSharedPreferences", 0);
    }

    /** Taps the shown page's link with the given (relative) href, as the web view reports it. */
    private void tap(String href) {
        try {
            String html = new String(_intro.getAssets().open(page().substring(ASSETS.length())).readAllBytes(), StandardCharsets.UTF_8);
            // The quoted href must equal the whole attribute value, so "registration" does not
            // match inside href="without_registration".
            Matcher link = Pattern.compile("href=\"(" + Pattern.quote(href) + ")\"").matcher(html);
            assertTrue(href + " link on " + page(), link.find());
            shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), page().substring(0, page().lastIndexOf('/') + 1) + link.group(1));
        } catch (IOException e) {
            // An asset that cannot be read fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void allowingLocationAsksThePermissionAndTellsTheApgSdk() {
        tap("allow_location");
        // The request made after the tap; its code and permissions are passed back in the result
        // below.
        ShadowActivity.PermissionsRequest request = shadowOf(_intro).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The user allows it in the system dialog.
        shadowOf(AppTestSupport.app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivers the result directly with every permission granted, as the system would after
        // the user agrees.
        _intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(ASSETS + "intro_register_info.html", page());
        assertTrue(prefs().getBoolean("WA_DID_COMPLETE_LOCATION_SCREEN", false));
    }

    @Test
    public void denyingLocationSkipsThePermission() {
        tap("deny_location");
        // Null means that no permission was requested at all.
        assertNull(shadowOf(_intro).getLastRequestedPermission());
        assertEquals(ASSETS + "intro_register_info.html", page());
        assertTrue(prefs().getBoolean("WA_DID_COMPLETE_LOCATION_SCREEN", false));
    }

    @Test
    public void registerInfoChoicesOpenFrontSignUpAndLogin() {
        // Each row pairs a link href with the activity it must start.
        Object[][] choices = {{"without_registration", WAViewControllerFront.class},
                {"registration", WAViewControllerSignUp.class}, {"login", WAViewControllerLoginPad.class}};
        for (Object[] choice : choices) {
            // The first choice uses the state set up before the test, and each later one rebuilds
            // it through newUser, which restarts the intro at the location page.
            if (choice != choices[0]) {
                newUser();
            }
            // Denying location leads to the register-info page, where the choice links are.
            tap("deny_location");
            tap((String) choice[0]);
            Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
            assertEquals(choice[0].toString(), ((Class<?>) choice[1]).getName(), next.getComponent().getClassName());
            assertTrue(prefs().getBoolean("WA_DID_COMPLETE_WELCOME_SCREEN", false));
        }
    }
}
