/*
 * Wraps one Google Analytics Tracker held in a static field and shared by all callers.
 * initGoogleAnalytics creates it only when the settings hold a non-empty property id. Until then
 * every send method does nothing, so events, screen views and errors tracked before init are
 * dropped. The client id comes from shared preferences. It is generated once as a random UUID and
 * reused on later launches, so hits from one install share an id. Init also installs an
 * ExceptionReporter as the default uncaught exception handler.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import ch.garnefen.watson.L;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

public class WAGoogleAnalytics {
    /**
     * Event category and label strings sent as is; some are written in German.
     */
    public static final String WA_GOOGLE_ANALYTICS_FRONT_CLICK = "Front-Klick";
    public static final String WA_GA_STORY_INTERACTION = "Artikel-Interaktion";
    public static final String WA_GA_NAVIGATION = "Navigation";
    public static final String WA_GA_NAVIGATION_OPENED = "Navigation ge\u00f6ffnet";
    public static final String WA_GA_NAVIGATION_CLOSED = "Navigation geschlossen";
    public static final String WA_GA_SUBSCRIPTION = "Abonnement";
    public static final String WA_GA_MYWATSON = "Mein watson";
    public static final String WA_GA_DASHBOARD_MANUALLY_OPENED = "Dashboard manuell ge\u00f6ffnet";
    public static final String WA_GA_DASHBOARD_LOGIN = "Einloggen";
    public static final String WA_GA_DASHBOARD_SOCIALLOGIN = "Social Login";
    public static final String WA_GA_DASHBOARD_USER_LOGGED_IN = "User eingeloggt";
    public static final String WA_GA_DASHBOARD_USER_NOT_LOGGED_IN = "User nicht eingeloggt";
    public static final String WA_GA_DASHBOARD_AUTOMATICALLY_OPENED = "Dashboard automatisch ge\u00f6ffnet";
    public static final String WA_GA_DASHBOARD_PASSWORD_FORGOT = "Passwort vergessen";
    public static final String WA_GA_COMMENTS = "Kommentare";
    public static final String WA_GA_FOOTER = "Footer";
    public static final String WA_GA_TAGCLOUD = "Tag-Cloud";
    public static final String WA_GA_SLIDESHOW = "Slideshow";

    private static final String WA_GA_CLIENT_ID = "WA_GA_CLIENT_ID";

    /**
     * Holds the id that init creates and also passes to the tracker. It is null before
     * initGoogleAnalytics runs or when no property id is configured.
     */
    private static String gaClientId;
    private static Tracker tracker;

    public static String getGaClientId() {
        return gaClientId;
    }

    public static void setGaClientId(String gaClientId) {
        WAGoogleAnalytics.gaClientId = gaClientId;
    }

    public static void sendEvent(String eventCategory, String eventAction, String eventLabel) {
        // A null tracker means init has not run or found no property id, so the event is skipped
        // and nothing is logged.
        if (tracker != null){
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(eventCategory)
                    .setAction(eventAction)
                    .setLabel(eventLabel)
                    .build());
            L.d("[GA] Sending event: " + eventCategory + " / " + eventAction + " / " + eventLabel);
        }
    }

    public static void trackTagSubscription(boolean follow, String tagName) {
        // Sends a subscription event whose action depends on follow and whose label is the tag
        // name.
        sendEvent(WAGoogleAnalytics.WA_GA_SUBSCRIPTION, follow ? "Folgen auf Front" : "Entfolgen auf Front", tagName);
    }

    public static void initGoogleAnalytics(Activity activity){
        String googleAnalyticsPropertyId = WASettingsController.sharedInstance(activity).stringForKey("google_analytics_property_id");
        String googleAnalyticsCustomDimension = WASettingsController.sharedInstance(activity).stringForKey("google_analytics_dimension");
        // With no property id, the tracker, client id and exception handler all stay unset.
        if (DDUtils.hasContent(googleAnalyticsPropertyId)){
            WAGoogleAnalytics.setGaClientId(createGaClientId(activity));
            GoogleAnalytics mGa = GoogleAnalytics.getInstance(activity);
            tracker = mGa.newTracker(googleAnalyticsPropertyId);
            // The session timeout is given in seconds, so 300 means five minutes of inactivity.
            tracker.setSessionTimeout(300);
            // Automatic activity tracking is turned off, so screens are recorded only through
            // trackView.
            tracker.enableAutoActivityTracking(false);
            tracker.setClientId(WAGoogleAnalytics.getGaClientId());
            // Sets custom dimension 12 on every hit sent by this tracker, using the value
            // configured in the settings.
            tracker.set("&cd12", googleAnalyticsCustomDimension);
            mGa.getLogger().setLogLevel(3);
            //Set up uncaught exception handler.
            Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                    tracker,Thread.getDefaultUncaughtExceptionHandler(),activity);
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        }
    }

    public static void trackView(String path) {
        trackView(path, null);
    }

    public static void trackView(String path, Uri uri) {
         // The screen name is stored on the tracker and stays there, so later hits carry it until
         // the next trackView call.
         if (tracker != null){
            tracker.setScreenName(path);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void trackError(String description){
        // Null descriptions are skipped. Errors are always reported as non-fatal.
        if (description != null && tracker != null) {
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(description)
                    .setFatal(false)
                    .build());
        }
    }


    private static String createGaClientId(Activity activity) {
        // Reads and writes the same preferences file and key on every launch, so a stored id
        // survives restarts; apply writes it asynchronously.
        SharedPreferences mPrefs = activity.getSharedPreferences("WatsonSharedPreferences", 0);
        String id = mPrefs.getString(WA_GA_CLIENT_ID, null);
        if (id == null){
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor prefsEdit = mPrefs.edit();
            prefsEdit.putString(WA_GA_CLIENT_ID, id);
            prefsEdit.apply();
        }
        return id;
    }
}
