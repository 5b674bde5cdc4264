/*
 * Holds the app's global configuration as static fields: fixed constants, plus colors, URLs and
 * thresholds that initializeSettings copies from the WASettingsController shared instance.
 * initializeSettings must run before code reads the mutable fields, because until then the ints
 * are 0 and the strings and URLs are null. setWatsonHost can later switch the base URLs to a
 * custom host, or back to the configured ones. It records a custom host in WA_DEV_HOST so that
 * isDefaultHost can tell which host is active.
 */
package ch.garnefen.watson;

import android.content.Context;
import android.content.res.ColorStateList;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WASettingsController;
import ch.garnefen.watson.views.front.WAViewControllerFront;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WASettings {
    public static final float fontScaleFactor = 1.0f;

    /**
     * ColorStateList takes the first state set that matches, so the pressed entry must come before
     * the not-pressed one; the negated attribute matches when the state is absent.
     */
    public static final ColorStateList WA_DEFAULT_BUTTON = new ColorStateList(

            new int[][]{

                    new int[]{android.R.attr.state_pressed},
                    new int[]{-android.R.attr.state_pressed}
            },
            new int[]{
                    0xFFFFFFFF,
                    0xFF000000
            }
    );
    /**
     * Same pressed and not-pressed layout as WA_DEFAULT_BUTTON; only the pressed color differs.
     */
    public static final ColorStateList WA_BLACK_BUTTON = new ColorStateList(

            new int[][]{

                    new int[]{android.R.attr.state_pressed},
                    new int[]{-android.R.attr.state_pressed}
            },
            new int[]{
                    0xff666666,
                    0xFF000000
            }
    );
    // Built during class initialization, before initializeSettings() has loaded the colors
    public static final ColorStateList WA_PLAIN_BUTTON = new ColorStateList(
            new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{-android.R.attr.state_pressed}
            },
            new int[]{
                    WASettings.WA_COLOR_CYAN,
                    WASettings.WA_COLOR_TEXT
            }
    );
    public static final String WA_API_VERSION = "1.0";
    // Debug tools
    public static final String TAG = "WATSON";
    public static final String TAG_APPLICATION = "WATSON";

    // Constants
    public static final int WA_BUTTON_SIZE = 44;
    public static final int WA_FRONT_ELEMENT_PADDING_HORIZONTAL = 15;
    public static final int WA_FRONT_ELEMENT_PADDING_VERTICAL = 10;
    public static final int IMAGE_UPLOAD_SIZE = 600;
    public static final int WA_MENU_MAX_WIDTH = 450;
    public static final String WA_PUSH_SERVICE_URL_KEY = "push_service_url";
    public static final Class START_ACTIVITY = WAViewControllerFront.class;
    public static final String PROPERTY_APP_VERSION = "";
    public static final String PROPERTY_REG_ID = "PROPERTY_REG_ID";
    public static final String PROPERTY_LAST_PUSH_REGISTRATION = "PROPERTY_LAST_PUSH_REGISTRATION";
    public static final String SHARED_PREFERENCES = "WatsonSharedPreferences";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String EXTRA_MESSAGE = "message";
    public static final String COLLECTOR_SHARED_PREF_KEY = "ch.garnefen.watson.COLLECTOR_PREFERENCES";
    public static final String COLLECTOR_URL_KEY = "duda_collector_host";
    public static final String COLLECTOR_API_KEY = "duda_collector_api_key";
    public static final String WA_LOGOUT_URL = "/users/logout";

    /**
     * These three URLs and the corner radius are filled by initializeSettings; the strings are
     * null and the radius is 0 until it runs.
     */
    public static String WA_FACEBOOK_URL;
    public static String WA_MARKET_URL;
    public static String WA_PLAYSTORE_URL;
    public static int WA_CORNER_RADIUS;

    public static final int WA_RECORDS_PER_PAGE = 10;

    /**
     * Set by initializeSettings from the value for the current remote environment; it stays 0
     * until then.
     */
    public static int APP_RATE_THRESHOLD;

    /**
     * 1000 * 60 * 60 * 6 = 21,600,000, which is six hours when read as milliseconds; this is well
     * below the int limit of about 2.1 billion.
     */
    public static final int APP_RATE_TIME_THRESHOLD = 1000 * 60 * 60 * 6;

    public static final String WA_AGB_URL = "/w/agb.html";


    public static final String FONT_BOLD_ITALIC = "FONT_BOLD_ITALIC";
    public static final String FONT_GUDEA = "FONT_GUDEA";
    public static final String FONT_GUDEA_BOLD = "FONT_GUDEA_BOLD";
    public static final String FONT_GUDEA_ITALIC = "FONT_GUDEA_ITALIC";
    public static final String FONT_ITALIC = "FONT_ITALIC";
    public static final String FONT_OPEN_SANS = "FONT_OPEN_SANS";
    public static final String FONT_OPEN_SANS_BOLD = "FONT_OPEN_SANS_BOLD";
    public static final String FONT_OPEN_SANS_BOLD_ITALIC = "FONT_OPEN_SANS_BOLD_ITALIC";
    public static String WA_NEWSLETTER_URL;
    public static String WA_LOGIN_RADIUS_CLIENT_ID;
    public static ArrayList<HashMap<String, String>> menuFooterItems;
    /**
     * Custom host stored by setWatsonHost; null means the configured default host is in use.
     */
    public static String WA_DEV_HOST;


    /**
     * Parsed forms of the two base URL strings; either can be null before initialization or after
     * a failed parse.
     */
    public static URL WA_BASE_URL;
    public static URL WA_BASE_URL_HTTPS;
    public static String WA_BASE_URL_STRING;
    public static String WA_BASE_URL_STRING_HTTPS;

    public static final String WA_DELETE_ACCOUNT = "w/account-delete.html";


    public static final String WA_DASHBOARD_URL = "/users/dashboard/";
    public static final String WA_DASHBOARD_URL_SHORT = "/users/dashboard/";


    /**
     * 24 * 60 * 60 = 86,400, the number of seconds in one day; the cast makes the product a long.
     */
    public static final long TRY_OUT_PHASE = (long) 24 * 60 * 60;

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Recomputed on every call: 12 dp when DDUtils.isPad() is true, otherwise 8 dp, converted to
     * whole pixels.
     */
    public static int WA_FRONT_GAP_PX() {
        return DDUtils.dpToPxRounded(DDUtils.isPad() ? 12.0f : 8.0f);
    }

    /**
     * Packed color ints read by initializeSettings through hexForKey; each one is 0 until that
     * call.
     */
    public static int WA_COLOR_MAGENTA;
    public static int WA_COLOR_TEXT;
    public static int WA_COLOR_MAGENTA_2;
    public static int WA_COLOR_DARK_BLUE;
    public static int WA_COLOR_DARK_BLUE_OVER;
    public static int WA_COLOR_LIGHT_GREY;
    public static int WA_COLOR_GREY;
    public static int WA_COLOR_CYAN;
    public static int WA_COLOR_CYAN_2;
    public static int WA_COLOR_GREEN;
    public static int WA_COLOR_GREEN_2;
    public static int WA_COLOR_GREY_GRADIENT_1;
    public static int WA_COLOR_GREY_GRADIENT_2;
    public static int WA_GRAY_BUTTON_BG;
    public static int WA_GRAY_BUTTON_OUTLINE;
    public static int WA_CYAN_BUTTON_BG;
    public static int WA_CYAN_BUTTON_OUTLINE;

    public static int WA_COLOR_GREY_2;
    public static int WA_COLOR_GREY_3;
    public static int WA_COLOR_GREY_4;
    public static int WA_COLOR_GREY_5;
    /**
     * Ten seconds in debug builds and thirty minutes otherwise, in nanoseconds: 10,000,000,000 or
     * 1,800,000,000,000. Both are too large for an int, hence the long; the field is not final.
     */
    public static long WA_FRONT_REFRESH_TIMEOUT_NS = Environment.TYPE == Environment.Type.DEBUG ? TimeUnit.NANOSECONDS.convert(10, TimeUnit.SECONDS) : TimeUnit.NANOSECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * Reads every configurable value from the WASettingsController shared instance. A repeated
     * call overwrites all of them, including base URLs that setWatsonHost replaced, but it leaves
     * WA_DEV_HOST as it is.
     */
    public static void initializeSettings(Context context) {
        WASettingsController wasc = WASettingsController.sharedInstance(context);

        WA_NEWSLETTER_URL = wasc.stringForKey("newsletter_url");
        WA_LOGIN_RADIUS_CLIENT_ID = wasc.stringForKey("login_radius_client_id");
        WA_BASE_URL_STRING = wasc.stringForKey("base_url_http");
        WA_BASE_URL_STRING_HTTPS = wasc.stringForKey("base_url_https");

        // A missing object gives a threshold of 1. A missing key for the current environment also
        // gives 1 through optInt's fallback, e.g. {"live": 5} yields 5 under LIVE but 1 under
        // STAGING. A RemoteEnvironment type outside these four keeps the previous value.
        JSONObject app_rate_threshold = wasc.jsonObjectForKey("app_rate_alert_threshold");
        if (app_rate_threshold != null) {
            if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
                APP_RATE_THRESHOLD = app_rate_threshold.optInt("development", 1);
            } else if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.STAGING) {
                APP_RATE_THRESHOLD = app_rate_threshold.optInt("staging", 1);
            } else if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.LIVE) {
                APP_RATE_THRESHOLD = app_rate_threshold.optInt("live", 1);
            } else if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.STORE) {
                APP_RATE_THRESHOLD = app_rate_threshold.optInt("store", 1);
            }
        } else {
            APP_RATE_THRESHOLD = 1;
        }
        WA_FACEBOOK_URL = wasc.stringForKey("app_facebook_url");
        WA_MARKET_URL = wasc.stringForKey("app_market_url");
        WA_PLAYSTORE_URL = wasc.stringForKey("app_playstore_url");

        WA_COLOR_MAGENTA = wasc.hexForKey("color_magenta");
        WA_COLOR_TEXT = wasc.hexForKey("color_text");
        WA_COLOR_MAGENTA_2 = wasc.hexForKey("color_magenta_2");
        WA_COLOR_DARK_BLUE = wasc.hexForKey("color_dark_blue");
        WA_COLOR_DARK_BLUE_OVER = wasc.hexForKey("color_dark_blue_over");
        WA_COLOR_LIGHT_GREY = wasc.hexForKey("color_light_grey");
        WA_COLOR_GREY = wasc.hexForKey("color_grey");
        WA_COLOR_CYAN = wasc.hexForKey("color_cyan");
        WA_COLOR_CYAN_2 = wasc.hexForKey("color_cyan_2");
        WA_COLOR_GREEN = wasc.hexForKey("color_green");
        WA_COLOR_GREEN_2 = wasc.hexForKey("color_green_2");
        WA_COLOR_GREY_GRADIENT_1 = wasc.hexForKey("color_grey_gradient_1");
        WA_COLOR_GREY_GRADIENT_2 = wasc.hexForKey("color_grey_gradient_2");
        // Read as a plain int through intForKey, unlike the color values around it.
        WA_CORNER_RADIUS = wasc.intForKey("corner_radius");
        WA_GRAY_BUTTON_BG = wasc.hexForKey("color_gray_button_bg");
        WA_GRAY_BUTTON_OUTLINE = wasc.hexForKey("color_gray_button_outline");
        WA_CYAN_BUTTON_BG = wasc.hexForKey("color_cyan_button_bg");
        WA_CYAN_BUTTON_OUTLINE = wasc.hexForKey("color_cyan_button_outline");

        WA_COLOR_GREY_2 = wasc.hexForKey("color_grey_2");
        WA_COLOR_GREY_3 = wasc.hexForKey("color_grey_3");
        WA_COLOR_GREY_4 = wasc.hexForKey("color_grey_4");
        WA_COLOR_GREY_5 = wasc.hexForKey("color_grey_5");


        // Both URLs start as null. If the http string fails to parse, the https one is never tried
        // and both stay null; if only the https string fails, only WA_BASE_URL_HTTPS ends up null.
        URL url = null;
        URL urlSSL = null;
        try {
            url = new URL(WA_BASE_URL_STRING);
            urlSSL = new URL(WA_BASE_URL_STRING_HTTPS);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Assigned even after a parse failure, so a bad string replaces any earlier URL with null.
        WASettings.WA_BASE_URL = url;
        WASettings.WA_BASE_URL_HTTPS = urlSSL;
    }

    public static void setWatsonHost(String host, Context context) {
        URL url = null;
        URL urlSSL = null;

        if (host != null && !host.isEmpty()) {
            // The string fields are overwritten before parsing; if parsing fails, the fallback
            // below rewrites them.
            WA_BASE_URL_STRING = "http://" + host;
            WA_BASE_URL_STRING_HTTPS = "https://" + host;

            try {
                url = new URL(WA_BASE_URL_STRING);
                urlSSL = new URL(WA_BASE_URL_STRING_HTTPS);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Commits only when both schemes parsed, so the two URLs always point at the same
            // custom host.
            if (url != null && urlSSL != null){
                WA_DEV_HOST = host;
                WASettings.WA_BASE_URL = url;
                WASettings.WA_BASE_URL_HTTPS = urlSSL;
                return;
            }
        }

        // Fall back to the configured default host
        WASettingsController wasc = WASettingsController.sharedInstance(context);
        // Cleared so that isDefaultHost reports true after the fallback.
        WA_DEV_HOST = null;

        WA_BASE_URL_STRING = wasc.stringForKey("base_url_http");
        WA_BASE_URL_STRING_HTTPS = wasc.stringForKey("base_url_https");

        try {
            url = new URL(WA_BASE_URL_STRING);
            urlSSL = new URL(WA_BASE_URL_STRING_HTTPS);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        WASettings.WA_BASE_URL = url;
        WASettings.WA_BASE_URL_HTTPS = urlSSL;

    }

    /**
     * True before any custom host is set, since static fields start as null, and true again after
     * any fallback in setWatsonHost.
     */
    public static boolean isDefaultHost(){
        return WA_DEV_HOST == null;
    }



}
