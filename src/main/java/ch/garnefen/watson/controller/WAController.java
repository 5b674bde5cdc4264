/*
 * Acts as the app's single shared hub for session state, navigation and background services. The
 * first getSharedInstance call builds one instance, and that instance owns the model, the
 * preferences, the login state, the location lookup, the event collector and the push controller.
 * Static fields keep the current activity and the preferences reachable from static helpers. Each
 * network call is an AMServiceRequest2 whose completion block passes the response through
 * validateResult, which maps the JSON body to an error code; on a not-authenticated code it logs
 * in silently and replays the request once. Session and news-count changes reach screens through
 * java.util.Observable, and links, pushes and menu actions end in Intents that start the matching
 * screens.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import ch.dordario.apgconnect.APGSDKManager;
import ch.garnefen.watson.Environment;
import ch.garnefen.watson.L;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.model.WaModel;
import ch.garnefen.watson.model.vo.WAVoElementGallery;
import ch.garnefen.watson.model.vo.WAVoElementPoll;
import ch.garnefen.watson.model.vo.WAVoHeaderMessageBox;
import ch.garnefen.watson.model.vo.WAVoPushNotification;
import ch.garnefen.watson.model.vo.WAVoRequest;
import ch.garnefen.watson.model.vo.WAVoSessionUser;
import ch.garnefen.watson.model.vo.WAVoValidateResult;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.AppRater;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DummyCollector;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAResultBlock2;
import ch.garnefen.watson.util.WASettingsController;
import ch.garnefen.watson.util.WATrackerWEMF;
import ch.garnefen.watson.views.dashboard.WAViewControllerDashBoard;
import ch.garnefen.watson.views.dashboard.WAViewControllerNotLoggedIn;
import ch.garnefen.watson.views.developerSettings.DeveloperSettingsActivity;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.front.WAViewControllerSlipper;
import ch.garnefen.watson.views.gallery.WAViewControllerGallery;
import ch.garnefen.watson.views.inAppBrowser.WAViewControllerInAppBrowser;
import ch.garnefen.watson.views.login.WAViewControllerLoginPad;
import ch.garnefen.watson.views.menu.WADashboardOpener;
import ch.garnefen.watson.views.settings.WAViewControllerSettings;
import ch.garnefen.watson.views.signup.WAViewControllerSignUp;
import ch.garnefen.watson.views.story.WAViewControllerStory;
import ch.garnefen.watson.views.userInputForm.WAViewControllerUserInputForm;

import com.dudagroup.collector.Collector;

import java.io.File;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Observable so screens can call addObserver and receive one of the WA_OBSERVER_* keys as
 * the update argument. The keys carry no payload, so observers read the new state back through
 * getters such as getSessionUser or getNewsBatch.
 */
public class WAController extends Observable {

    public final static String WA_DID_COMPLETE_WELCOME_SCREEN = "WA_DID_COMPLETE_WELCOME_SCREEN";
    public final static String WA_DID_COMPLETE_LOCATION_SCREEN = "WA_DID_COMPLETE_LOCATION_SCREEN";


    /**
     * Keys passed to observers: WA_OBSERVER_NEWS after the news count changes, and
     * WA_OBSERVER_KEY_SESSION_USER after the session user is replaced or its session state
     * changes.
     */
    public final static String WA_OBSERVER_NEWS = "WA_OBSERVER_NEWS";
    public final static String WA_OBSERVER_KEY_NOTIFICATIONS = "WA_OBSERVER_KEY_NOTIFICATIONS";
    public final static String WA_OBSERVER_KEY_SESSION_USER = "WA_OBSERVER_KEY_SESSION_USER";
    /**
     * Server error code that validateResult treats as an expired login. When both a WAVoRequest
     * and a retry block are supplied, it triggers one silent login and a replay instead of being
     * reported to the caller.
     */
    public static final int WA_ERROR_CODE_NOT_AUTHENTICATED = 2003;

    /**
     * Keys in the private preferences file opened by init. They hold the persisted session user
     * JSON, the stored login mail and password used by silentLogin, the form name and phone for
     * users who are not logged in, the service-login flag, the location opt-in and the try-out
     * creation time in milliseconds.
     */
    static final String WA_SESSION_USER = "WA_SESSION_USER";
    static final String WA_USER_PWD = "WA_USER_PWD";
    static final String WA_USER_MAIL = "WA_USER_MAIL";
    static final String WA_USER_FORM_NAME = "WA_USER_FORM_NAME";
    static final String WA_USER_FORM_SURNAME = "WA_USER_FORM_SURNAME";
    static final String WA_USER_FORM_PHONE_NUMBER = "WA_USER_FORM_PHONE_NUMBER";
    static final String WA_USER_LOGGED_IN_WITH_SERVICE = "WA_USER_LOGGED_IN_WITH_SERVICE";
    static final String WA_ALLOWS_LOCATION_MANAGER = "WA_ALLOWS_LOCATION_MANAGER";
    static final String WA_TRYOUT_USER_CREATED = "WA_TRYOUT_USER_CREATED";
    /**
     * Codes produced locally by validateResult. 0 means the server reported success. -1 is the
     * starting value, kept when the response has no parsable JSON. -2 marks a response that is
     * swallowed because the request is being replayed after a silent login; handleBlockRetry and
     * the follow methods use it to skip the caller's block.
     */
    static final int WA_ERROR_CODE_OK = 0;
    static final int WA_ERROR_CODE_FATAL = -1;
    static final int WA_ERROR_CODE_RETRIED = -2;
    /**
     * Assigned once under the class lock in getSharedInstance and never cleared.
     */
    private static WAController sharedInstance;

    /**
     * Foreground activity, set by activityDidResume and cleared by activityDidPause. Push dialogs
     * read it when they are about to show and skip when it is null.
     */
    private static Activity _activity;

    /**
     * Static so the static location helpers can read the opt-in. It is reassigned on every init
     * call and stays null until the first getSharedInstance has run, so those helpers must not be
     * called earlier.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Created by activatePushes during the first getSharedInstance. parseAfterLogin calls register
     * on it directly, so a login completion relies on that first call having happened.
     */
    private static WAControllerPush pushController;

    public WaModel getModel() {
        return model;
    }

    private WaModel model;
    private WABaseDataController baseDataController;
    /**
     * Rebuilt on every init, so its provider choice follows the context of the latest
     * getSharedInstance call.
     */
    private static GeoPositionService geoPositionService;

    public WAVoSessionUser getSessionUser() {
        return _sessionUser;
    }

    private WAVoSessionUser _sessionUser;
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    private Context _context;
    private long _activityTime;
    private int _scrollAmount;

    private WAHeaderMessageBoxController _messageBoxController;
    private Calendar _applicationDidBecomeActive;
    public AppRater appRater;

    /**
     * Unread notification count last parsed from the server. It is reset to 0 for logged-out users
     * and by resetWButton, and getNewsBatch exposes only values above 0.
     */
    private int newsCountWButton = 0;

    /**
     * Id of the last push handled while the app was open. It starts at -1, so the first push with
     * any other id is shown, and a repeat of the same id is dropped.
     */
    private int _lastReceivedPushId = -1;

    /**
     * Null while no screen is resumed, so callers must check before using it.
     */
    public static Activity get_CurrentActivity(){
        return WAController._activity;
    }

    /**
     * Context from the latest getSharedInstance call, which may be an Activity or the application
     * context.
     */
    public Context getCurrentContext(){
        return this._context;
    }

    /**
     * Returns the single controller. The first call creates it; every later call runs init again
     * with the given context, so _context and the per-context helpers follow the caller. The
     * DDUtils setup runs on every call, and its activity variant only for Activity contexts. The
     * first call also sets up settings and the SDK token, restores the stored session user,
     * expires an old try-out user and activates pushes, in that order. That order matters because
     * invalidateTryoutUser needs the restored user and activatePushes passes on the model built by
     * init.
     */
    public static WAController getSharedInstance(Context context) {

        DDUtils.init(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            DDUtils.initActivity(activity);
        }

        // Double-checked creation. The outer check skips the lock once the instance exists, and
        // the inner check stops a thread that waited on the lock from building a second instance.
        if (WAController.sharedInstance == null) {

            synchronized (WAController.class) {

                if (WAController.sharedInstance == null) {
                    WASettings.initializeSettings(context);

                    sharedInstance = new WAController();

                    sharedInstance.init(context);

                    //start the APG connect SDK with the app's token
                    APGSDKManager.setup(WASettingsController.sharedInstance(context).stringForKey("apg_connect_api_token"), (Application) context.getApplicationContext());

                    //restore current session user
                    sharedInstance.restoreSessionUser();

                    //if a try out user is logged in, check if his try out phase is expired. if so remove from memory and notify about it.
                    sharedInstance.invalidateTryoutUser();

                    //register for push if necessary
                    sharedInstance.activatePushes(context, sharedInstance.getSharedPreferences());

                    // The first call returns here, so init is not run twice for the same context;
                    // later calls fall through to the init below.
                    return sharedInstance;
                }
            }

        }

        sharedInstance.init(context);
        return sharedInstance;
    }

    /**
     * Records the resumed activity for dialogs and retries push registration. The retry happens
     * only once activatePushes has created the push controller.
     */
    public void activityDidResume(Activity activity){
        WAController._activity = activity;

        if (pushController != null) {
            //register for push if necessary
            pushController.registerIfNecessary();
        }

    }

    /**
     * A push that arrives while this is null is recorded but not shown, because the alert needs a
     * current activity.
     */
    public void activityDidPause(){
        WAController._activity = null;
    }

    /**
     * Runs on every getSharedInstance call. The model, base data controller and app rater are
     * created only once; a later call on an existing base data controller triggers
     * syncBaseDataDelayed instead. Preferences, skin, location service, request layer and
     * collector are set up again each time with the new context.
     */
    private void init(Context context) {
        this._context = context;

        if (model == null) {
            model = new WaModel(context);
        }

        if (baseDataController == null) {
            baseDataController = new WABaseDataController(context);
        } else {
            baseDataController.syncBaseDataDelayed();
        }

        //initilize Stats
        WATrackerWEMF.init(context);

        // The rater is built once per process, and saveLastInitTimestamp(0) is written only at
        // that point. didStartApp is called on every init, which means on every getSharedInstance
        // call.
        if (appRater == null) {
            appRater = new AppRater();
            appRater.init(this, context.getSharedPreferences(AppRater.APP_RATER, Context.MODE_PRIVATE), "ch.garnefen.watson", WASettings.APP_RATE_THRESHOLD, DDUtils.getAppVersion());
            appRater.saveLastInitTimestamp(0);
        }

        appRater.didStartApp();


        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The request layer receives the connectivity manager and the cookie store here, before
        // any AMServiceRequest2 in this class is started.
        AMServiceRequest2.initialize(connectivity);
        AMServiceRequest2.initCookieStore(context);

        // Reassigns the static handle; the fixed name and private mode open the same file each
        // time.
        sharedPreferences = context.getSharedPreferences("WatsonSharedPreferences",
                Activity.MODE_PRIVATE);

        Skin.init(context);

        geoPositionService = new GeoPositionService(context);

        // A malformed or missing host leaves collectorUrl null. That null is still passed to the
        // Collector when an API key exists.
        URL collectorUrl = null;

        try {
            collectorUrl = new URL(WASettingsController.sharedInstance(context).stringForKey("duda_collector_host"));
        } catch (MalformedURLException e) {
        }
        String collectorHost = WASettingsController.sharedInstance(context).stringForKey("duda_collector_api_key");
        // The value read from the collector API key setting decides which collector is installed.
        // With a key, a real Collector with the delegate below is used. Without one, a
        // DummyCollector on the loopback address is installed, so the
        // Collector.getSharedCollector().collect calls elsewhere still have an instance to call.
        if (DDUtils.hasContent(collectorHost)) {

            Collector collector = new Collector(collectorUrl, collectorHost);
            collector.setDelegate(new Collector.Delegate() {
                @Override
                public void collectorWillCollectEvent(Collector collector, String event) {
                }

                @Override
                public void collectorDidCollectEvent(Collector collector, String event) {
                }

                @Override
                public void collectorDidFailToCollectEvent(Collector collector, String event, Error error) {
                }

                // Builds the properties attached to each collected event. They are a "device" map
                // and, when any session user exists (including a try-out user), a "user" map with
                // its id. The shape is {device: {uuid, type, os, ..., session_id}, user: {id}}.
                @Override
                public HashMap<String, Object> collectorAppendPropertiesForEvent(Collector collector, String event) {

                    // Add Properties:
                    // - uuid
                    // - type
                    // - os
                    // - os_version
                    // - watson_version
                    // - android_product
                    // - android_device
                    // - android_display
                    // - android_manufacturer
                    // - android_model
                    // - android_brand

                    HashMap<String, Object> deviceInfo = new HashMap<>();

                    // The uuid lives in its own preferences file and is generated only when
                    // absent, so it stays the same across launches until the app's data is
                    // cleared.
                    SharedPreferences sharedPreferences = _context.getSharedPreferences("ch.garnefen.watson.COLLECTOR_PREFERENCES", Context.MODE_PRIVATE);
                    String uuid = sharedPreferences.getString("wa_uuid", null);

                    if (uuid == null) {
                        uuid = UUID.randomUUID().toString();

                        // Save the “uuid” permanentely
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("wa_uuid", uuid);
                        editor.apply();
                    }

                    deviceInfo.put("uuid", uuid);
                    deviceInfo.put("type", "mobile");
                    deviceInfo.put("os", "Android");
                    deviceInfo.put("os_version", Build.VERSION.RELEASE);
                    deviceInfo.put("watson_version", DDUtils.getAppVersionName());
                    deviceInfo.put("android_product", Build.PRODUCT);
                    deviceInfo.put("android_device", Build.DEVICE);
                    deviceInfo.put("android_display", Build.DISPLAY);
                    deviceInfo.put("android_manufacturer", Build.MANUFACTURER);
                    deviceInfo.put("android_model", Build.MODEL);
                    deviceInfo.put("android_brand", Build.BRAND);


                    //Add Geolocation
                    if (WAController.allowsLocationManager() && (WAController.getLastKnownUserLocation() != null)) {
                        // Geo location is added only when the user allows location and a last
                        // known fix exists. Latitude and longitude go under "lat" and "long"
                        // inside "geo_location".
                        Location location = WAController.getLastKnownUserLocation();
                        if (location != null) {
                            HashMap<String, Object>geoLocation = new HashMap<>();
                            geoLocation.put("lat", location.getLatitude());
                            geoLocation.put("long", location.getLongitude());
                            deviceInfo.put("geo_location", geoLocation);
                        }
                    }

                    String sessionId = null;

                    // Reads the cookies stored for the base URL and keeps the value of the last
                    // parsed cookie named feSid. When no cookie matches or none are stored,
                    // session_id is put as null.
                    String cookieString = AMServiceRequest2.getCookies(WASettings.WA_BASE_URL_STRING);

                    if (cookieString != null) {
                        List<HttpCookie> cookies = HttpCookie.parse(cookieString);
                        if (cookies != null && cookies.size() > 0) {

                            for (HttpCookie cookie : cookies) {
                                if (cookie.getName().equals("feSid")) {
                                    sessionId = cookie.getValue();
                                }

                            }

                        }
                    }

                    deviceInfo.put("session_id", sessionId);

                    HashMap<String, Object> properties = new HashMap<>();
                    properties.put("device", deviceInfo);

                    WAVoSessionUser sessionUser = getSessionUser();
                    if (sessionUser != null) {
                        HashMap<String, Object> userProperties = new HashMap<>();
                        userProperties.put("id", sessionUser.userId);

                        properties.put("user", userProperties);
                    }

                    return properties;
                }
            });
            Collector.setSharedCollector(collector);
        } else {
            try {
                Collector.setSharedCollector(new DummyCollector(new URL("http://127.0.0.1")));
            } catch (MalformedURLException e) {
            }
        }


        // CookieSyncManager.getInstance, used after logout, requires createInstance to have been
        // called first; init does this on each run.
        CookieSyncManager.createInstance(context);

    }


    public void statsActivityDidResume(){
    }

    public void statsActivityDidPause(){
    }

    public void statsAddScrollAmount(float scrollAmount){
    }


    /**
     * Authentigication
     */

    public void invalidateSession(final WAControllerCompletionBlock block) {

        // Checks the stored session with the server, but only for users outside the try-out phase;
        // for a try-out user nothing is sent and the block is never run. A 200 response goes to
        // handleResult, and a false result leads to a silent login with state INVALID, which
        // clears the user when no credentials are stored. Any other status keeps the user, marks
        // the session UNKNOWN and reports failure.
        if (!isTryOutUser()) {
            final URL url = DDUtils.createUrlRelativeToBaseUrl("/users/check_session.json");

            AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);

            req.setCopletionBlock(new WAResultBlock2() {
                @Override
                public void run() {
                    if (request.statusCode == 200) {
                        boolean sessionCheckWasSuccessful = handleResult(request);
                        if (sessionCheckWasSuccessful) {
                            if (block != null) {
                                block.success = true;
                                DDUtils.runOnUiThread(block);
                            }
                        } else {
                            sessionIsInvalid(block);
                        }
                    } else {
                        if (isLoggedIn()) {
                            _sessionUser.setSessionState(WAVoSessionUser.SESSION_STATE.UNKNOWN);
                            WAController.this.notify(WA_OBSERVER_KEY_SESSION_USER);
                        }
                        if (block != null) {
                            block.success = false;
                            DDUtils.runOnUiThread(block);
                        }
                    }
                }
            });

            req.start();

        }
    }

    /**
     * Passing INVALID makes silentLogin drop the session user when no stored mail and password
     * exist.
     */
    private void sessionIsInvalid(WAControllerCompletionBlock block) {
        silentLoginIfIsNotTryoutUser(block, WAVoSessionUser.SESSION_STATE.INVALID);
    }


    /**
     * Returns true only when the response validates with code 0 and its "profile" object yields a
     * fully logged-in user. A JSON error is printed and treated as failure. On failure the session
     * user is set to null unless the current user is in try-out, so a try-out user survives a
     * failed check.
     */
    private boolean handleResult(AMServiceRequest2.VoRequest request) {
        WAVoValidateResult result =  validateResult(request, null, null);

        if ((result.errorCode == WAController.WA_ERROR_CODE_OK)) {

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(request.result);
                JSONObject profileJson = jsonObject.optJSONObject("profile");
                setSessionUser(WAVoSessionUser.jsonToVo(profileJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isLoggedIn()) {
                return true;
            }

        }

        if (!isTryOutUser()) {
            setSessionUser(null);
        }

        return  false;
    }

    /**
     * Replaces the in-memory user and notifies observers. It then persists the user as JSON under
     * WA_SESSION_USER, or removes the key for null, so restoreSessionUser on the next launch sees
     * the same state.
     */
    private void setSessionUser(WAVoSessionUser sessionUser) {
        _sessionUser = sessionUser;
        notify(WA_OBSERVER_KEY_SESSION_USER);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (_sessionUser != null) {
            String jsonString = _sessionUser.voToGson();
            editor.putString(WA_SESSION_USER, jsonString);
        } else {
            editor.remove(WA_SESSION_USER);
        }

        editor.apply();
    }

    /**
     * A restored user starts in state UNKNOWN because no server check has run yet. When gsonToVo
     * returns null, the current user is left unchanged and no notification is sent.
     */
    private void restoreSessionUser() {
        String jsonString = sharedPreferences.getString(WA_SESSION_USER, null);

        WAVoSessionUser sessionUser = WAVoSessionUser.gsonToVo(jsonString);
        if (sessionUser != null) {
            sessionUser.setSessionState(WAVoSessionUser.SESSION_STATE.UNKNOWN);
            _sessionUser = sessionUser;

            notify(WA_OBSERVER_KEY_SESSION_USER);
        }

    }

    /**
     * Only users who are not fully logged in get the stored form name; a logged-in user always
     * gets null.
     */
    public String getUserFormName() {
        if (!isLoggedIn()) {
            return sharedPreferences.getString(WAController.WA_USER_FORM_NAME, null);
        }
        return null;
    }

    /**
     * Prefers the session user's phone, including a try-out user's. The stored form value is used
     * only when the user is not fully logged in and that phone is empty.
     */
    public String getUserFormPhoneNumber() {
        String phoneNumber = null;
        if (_sessionUser != null) {
            phoneNumber = _sessionUser.mobilePhone;
        }
        if (!isLoggedIn() && !DDUtils.hasContent(phoneNumber)) {
            phoneNumber = sharedPreferences.getString(WAController.WA_USER_FORM_PHONE_NUMBER, null);
        }

        return phoneNumber;
    }

    /**
     * The name is stored only for users who are not fully logged in. A non-empty phone goes to
     * preferences for those users. For a logged-in user it fills mobilePhone in memory, only when
     * that field is empty, and is not written to preferences here.
     */
    public void saveUserFormData(String name, String phoneNumber) {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (!isLoggedIn()) {
            editor.putString(WAController.WA_USER_FORM_NAME, name);
        }

        if (DDUtils.hasContent(phoneNumber)) {
            if (isLoggedIn()) {
                if (!DDUtils.hasContent(_sessionUser.mobilePhone)) {
                    _sessionUser.mobilePhone = phoneNumber;
                }
            } else {
                editor.putString(WAController.WA_USER_FORM_PHONE_NUMBER, phoneNumber);
            }

        }

        editor.apply();

    }


    /**
     * Full login and try-out are mutually exclusive; with no session user, both methods return
     * false.
     */
    public boolean isLoggedIn() {
        return (_sessionUser != null) && (!_sessionUser.tryOutPhase);
    }

    public boolean isTryOutUser() {
        return (_sessionUser != null) && (_sessionUser.tryOutPhase);
    }

    /**
     * Collects the logout event and clears the session through silentLogout. It then shows a
     * non-cancelable alert whose OK button runs the completion handler. An empty message falls
     * back to the translated logout text. If creating or showing the dialog throws, the exception
     * is printed and the handler never runs.
     */
    public void logout(Context context, String message, final Runnable completaionHandler) {

        Collector.getSharedCollector().collect("user.logout", null);

        silentLogout();

        if (!DDUtils.hasContent(message)) {
            message = Translate.translate("logout_text");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Translate.translate("alert_title"));
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(Translate.translate("ok"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (completaionHandler != null) {
                        completaionHandler.run();
                    }
                }
            }
        );

        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Both helpers act only when Environment.TYPE is DEBUG and do nothing otherwise.
     */
    public void deleteSessionCookieExperimental()
    {
        if (Environment.TYPE == Environment.Type.DEBUG) {
            AMServiceRequest2.removeAllCookie();
        }

    }

    public void deleteCredentialsExperimental() {
        if (Environment.TYPE == Environment.Type.DEBUG) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(WAController.WA_USER_MAIL);
            editor.remove(WAController.WA_USER_PWD);
            editor.apply();
        }
    }

    /**
     * Clears local state first: the session user is cleared and observers notified, the refresh
     * alarm is cancelled, and the stored credentials are removed so silentLogin cannot log back
     * in. Only then is the server logout sent. Its completion, whatever the status, just syncs
     * cookies.
     */
    public void silentLogout() {
        setSessionUser(null);
        stopCookieRefreshAlarm();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(WAController.WA_USER_MAIL);
        editor.remove(WAController.WA_USER_PWD);
        editor.apply();

        URL url = DDUtils.createUrlRelativeToBaseUrl("/users/logout");

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);

        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                silentLogoutCompletionHandler();
            }
        });

        req.start();
    }

    /**
     * The null check covers getInstance returning nothing; createInstance from init normally
     * precedes it.
     */
    private void silentLogoutCompletionHandler() {

        CookieSyncManager syncManager = CookieSyncManager.getInstance();
        if (syncManager != null) {
            syncManager.sync();
        }

    }

    /**
     * login with email
     * @param email
     * @param pwd
     * @param block
     */
    public void loginWithEmail(final String email, final String pwd, final WAControllerCompletionBlock block) {
        // Posts mail and password as form fields, with from_app always set to 1. Both are handed
        // on to parseAfterLogin so they can be stored for silentLogin once the user is logged in.
        URL url = DDUtils.createUrlRelativeToBaseUrl("/ajax/users/login.json", true);

        ContentValues param = new ContentValues();
        param.put("data[User][email]",email);
        param.put("data[User][password]", pwd);
        param.put("data[User][from_app]", "1");

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setFormParams(param);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                // The service-login flag is written as false before the result is parsed. As a
                // result, isUserNameAnEmailAddress returns true afterwards even when this login
                // failed.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(WA_USER_LOGGED_IN_WITH_SERVICE, false);
                editor.apply();

                parseAfterLogin(request, email, pwd, block);
            }
        });

        req.start();
    }

    /**
     * login with a token from a social login service
     * @param token
     * @param block
     */
    public void loginWithToken(String token, final WAControllerCompletionBlock block) {
        // The token is appended to the query string as given. No mail or password is passed on, so
        // parseAfterLogin stores no credentials, and a later silentLogin can only use credentials
        // saved earlier.
        URL url = DDUtils.createUrlRelativeToBaseUrl("/users/social.json?from_app=1&token=" + token, true);
        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(WA_USER_LOGGED_IN_WITH_SERVICE, true);
                editor.apply();
                parseAfterLogin(request, null, null, block);
            }
        });

        req.start();
    }

    /**
     * Try-out users are never logged in silently, and for them the block is not run.
     */
    public void silentLoginIfIsNotTryoutUser(WAControllerCompletionBlock block, WAVoSessionUser.SESSION_STATE sessionState) {
        if (!isTryOutUser()) {
            silentLogin(block, sessionState);
        }
    }

    /**
     * Replays the stored mail and password against the login endpoint. A 200 response goes through
     * handleResult, which sets or clears the session user, and the block's success mirrors that
     * result; any other status marks an existing session UNKNOWN and fails. Without stored
     * credentials nothing is sent: state INVALID clears the user, any other state keeps it, and
     * the block fails. Unlike parseAfterLogin, it starts no cookie alarm, registers no push and
     * collects no login event.
     */
    public void silentLogin(final WAControllerCompletionBlock block, final WAVoSessionUser.SESSION_STATE sessionState) {

        String mail = sharedPreferences.getString(WA_USER_MAIL, null);
        String pwd = sharedPreferences.getString(WA_USER_PWD, null);

        if (DDUtils.hasContent(mail) && DDUtils.hasContent(pwd)) {
            final WAResultBlock2 resultBlock = new WAResultBlock2() {
                @Override
                public void run() {
                    if (request.statusCode == 200) {
                        boolean loginWasSuccessful = handleResult(request);
                        if (block != null) {
                            block.success = loginWasSuccessful;
                            DDUtils.runOnUiThread(block);
                        }
                    } else {
                        if (isLoggedIn()) {
                            _sessionUser.setSessionState(WAVoSessionUser.SESSION_STATE.UNKNOWN);
                            WAController.this.notify(WA_OBSERVER_KEY_SESSION_USER);
                        }
                        if (block != null) {
                            block.success = false;
                            DDUtils.runOnUiThread(block);
                        }
                    }

                }
            };

            URL url = DDUtils.createUrlRelativeToBaseUrl("/ajax/users/login.json", true);

            ContentValues param = new ContentValues();
            param.put("data[User][email]", mail);
            param.put("data[User][password]", pwd);
            param.put("data[User][from_app]", "1");

            AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);

            req.setFormParams(param);
            req.setCopletionBlock(resultBlock);

            req.start();

        } else {
            if (sessionState == WAVoSessionUser.SESSION_STATE.INVALID) {
                setSessionUser(null);
            }
            if (block != null) {
                block.success = false;
                DDUtils.runOnUiThread(block);
            }
        }
    }

    /**
     * Sets the session user from the profile on code 0, and to null otherwise, so a failed login
     * also removes any previous user. Credentials are saved only when both were supplied and the
     * result is a full login. The block runs directly rather than through DDUtils.runOnUiThread,
     * with success and the server message. The login event, cookie alarm and push registration
     * then happen whatever the outcome.
     */
    private void parseAfterLogin(AMServiceRequest2.VoRequest request, final String email, final String password, final WAControllerCompletionBlock block){
        L.v("LOGIN RESULT: %s", request);
        L.v("------------------------------------------------------------------------------------------------------------");

        WAVoValidateResult result = validateResult(request, null, null);
        WAVoSessionUser sessionUser = null;


        if ((result.errorCode == WAController.WA_ERROR_CODE_OK)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(request.result);
                JSONObject profileJson = jsonObject.optJSONObject("profile");
                sessionUser = WAVoSessionUser.jsonToVo(profileJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setSessionUser(sessionUser);
        notify(WA_OBSERVER_KEY_SESSION_USER);

        if ((email != null && password != null)) {
            if (isLoggedIn()) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(WA_USER_MAIL, email);
                editor.putString(WA_USER_PWD, password);
                editor.apply();
            }
        }


        if (block != null) {
            block.success = isLoggedIn();
            block.message = result.message;
            block.run();
        }
        Collector.getSharedCollector().collect("user.login", null);

        startCookieRefreshAlarm();
        pushController.register();

    }

    /**
     * A try-out session lasts 24 hours from WA_TRYOUT_USER_CREATED: 86400 × 1000 = 86,400,000 ms
     * are added to the stored creation time. For example, a user created at 1,000,000 ms expires
     * at 87,400,000; at now = 87,500,000 the alert is shown and the user is cleared. A missing
     * timestamp reads as 0, so the limit is long past and the user is removed.
     */
    private void invalidateTryoutUser() {
        if ((_sessionUser != null) && _sessionUser.tryOutPhase) {


            long now = GregorianCalendar.getInstance().getTimeInMillis();
            long expireTime = sharedPreferences.getLong(WA_TRYOUT_USER_CREATED, 0) + 86400L * 1000L;
            if (expireTime < now) {
                //removing tryout user
                DDUtils.makeAlert(_context instanceof Activity ? (Activity) _context : _activity, Translate.translate("tryout phase expired"), null);
                setSessionUser(null);

            }

        }
    }

    /**
     * Posts the address to the retrieve endpoint. No WAVoRequest or retry block is given, so a
     * 2003 code reaches the block like any other failure.
     */
    public void passwordForgot(String email, final WAControllerCompletionBlock block) {
        String  url = DDUtils.createUrlRelativeToBaseUrl("/ajax/users/retrieve.json", true).toString();


        ContentValues parameters = new ContentValues();
        parameters.put("data[User][email]", email);

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setFormParams(parameters);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                WAVoValidateResult result = validateResult(request, null, null);
                handleBlock(result, block);
            }
        });

        req.start();
    }

    /**
     * Public entry that starts with a fresh WAVoRequest.
     */
    public void signUpWithEmail(final String email, final String username, final String password, final String passwordConfirm, final  WAControllerCompletionBlock block) {
         signUpWithEmail(email, username, password, passwordConfirm, block, new WAVoRequest());
    }

    /**
     * Registers an account and, on code 0, creates a local try-out user from the given mail and
     * username without a server profile. Mail, password, the service flag (false) and the creation
     * time are stored so silentLogin and invalidateTryoutUser can use them. The WAVoRequest is
     * passed without a retry block, and validateResult needs both to retry, so no retry happens
     * here.
     */
    private void signUpWithEmail(final String email, final String username, final String password, final String passwordConfirm, final  WAControllerCompletionBlock block, final WAVoRequest voRequest) {
         String url = DDUtils.createUrlRelativeToBaseUrl("/ajax/users/register.json", true).toString();

        ContentValues parameters = new ContentValues();
        parameters.put("data[User][email]", email);
        parameters.put("data[User][username]", username);
        parameters.put("data[User][password]", password);
        parameters.put("data[User][password_confirm]", passwordConfirm);
        parameters.put("data[User][accept_terms_and_conditions]", "1");

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setFormParams(parameters);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {


                WAVoValidateResult result = validateResult(request, voRequest, null);

                if ((result.errorCode == WAController.WA_ERROR_CODE_OK)) {
                    WAVoSessionUser sessionUser = new WAVoSessionUser();
                    sessionUser.email = email;
                    sessionUser.username = username;
                    sessionUser.tryOutPhase = true;
                    setSessionUser(sessionUser);

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    //save tryout date to ensure that the phase can not last longer than 24 h
                    Calendar calendar = GregorianCalendar.getInstance();

                    editor.putString(WA_USER_MAIL, email);
                    editor.putString(WA_USER_PWD, password);
                    editor.putBoolean(WA_USER_LOGGED_IN_WITH_SERVICE, false);
                    editor.putLong(WA_TRYOUT_USER_CREATED, calendar.getTimeInMillis());
                    editor.apply();

                }

                handleBlock(result, block);
            }
        });
        req.start();
    }

    /**
     * The stored flag defaults to true, so before any login this returns false. Email logins and
     * signups store false, and token logins store true.
     */
    public boolean isUserNameAnEmailAddress() {
        return !sharedPreferences.getBoolean(WA_USER_LOGGED_IN_WITH_SERVICE, true);
    }

    /**
     * news
     */

    public void loadPersistedWButton() {
        // Only prompts observers to read the current count again; no stored value is loaded here.
        notify(WA_OBSERVER_NEWS);
    }

    /**
     * Users who are not fully logged in get the count reset to 0 at once. Otherwise the count is
     * requested by POST; only a 200 response updates it, and failures leave the old count in
     * place.
     */
    public void syncWButton() {
        //load notification
        if (!isLoggedIn()) {
            newsCountWButton = 0;
            notify(WA_OBSERVER_NEWS);
        } else {
            URL url = DDUtils.createUrlRelativeToApiUrl("/users/notifications.json");
            L.v("load discussionId=%s", url);

            final WAResultBlock2 resultBlock = new WAResultBlock2() {
                @Override
                public void run() {
                    if (request.statusCode == 200) {
                        parseWButton(request.result);
                    }
                }
            };

            AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
            req.setCopletionBlock(resultBlock);

            req.start();
        }
    }

    /**
     * An unparsable body is printed and ignored. A body without a "notifications" field sets the
     * count to 0, because optInt defaults to 0.
     */
    private void parseWButton(String responseString) {
        JSONObject jsonResult =  null;
        try {
            jsonResult = new JSONObject(responseString);

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (jsonResult != null) {
            newsCountWButton = jsonResult.optInt("notifications");
            notify(WA_OBSERVER_NEWS);
        }
    }

    public void resetWButton() {
        newsCountWButton = 0;
        notify(WA_OBSERVER_NEWS);
    }

    /**
     * Returns the count as text for positive values, for example 3 gives "3", and null for 0.
     */
    public String getNewsBatch() {
         if (newsCountWButton > 0) {
             return String.valueOf(newsCountWButton);
         }
         return null;
    }

    /**
     * Public entry that starts with a fresh WAVoRequest so the submission can be replayed once.
     */
    public void commentAdd(String comment, String firstname, String surname, String phoneNumber, boolean stayAnonymous, final ArrayList<File> files, final WAControllerCompletionBlock block){
         commentAdd(comment,  firstname,  surname,  phoneNumber,  stayAnonymous, files,  block, new WAVoRequest());
    }

    /**
     * Submits a report as numbered form fields. First name, surname and phone are sent only when
     * non-empty; the comment and the anonymity flag ("1" or "0") are always sent. Files, when
     * there are any, go under an array key so several can be attached. On 2003 the retry block
     * calls this method again with the same voRequest, whose reTriedRequest flag is then already
     * set, so a second 2003 reaches the caller.
     */
    private void commentAdd(final String comment, final String firstname, final String surname, final String phoneNumber, final boolean stayAnonymous, final ArrayList<File> files, final WAControllerCompletionBlock block, final WAVoRequest voRequest){

        ContentValues parameters = new ContentValues();

        if (DDUtils.hasContent(firstname)) {
            parameters.put("data[FormData][field_1]", firstname);
        }

        if (DDUtils.hasContent(surname)) {
            parameters.put("data[FormData][field_2]", surname);
        }

        if (DDUtils.hasContent(phoneNumber)) {
            parameters.put("data[FormData][field_3]", phoneNumber);
        }

        parameters.put("data[FormData][field_5]", comment);
        parameters.put("data[FormData][field_7]", stayAnonymous ? "1" : "0");

        String url = DDUtils.createUrlRelativeToApiUrl("/forms/submit/13.json").toString();

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setFormParams(parameters);

        req.fileKey = "data[FormData][field_8][]";

        if ((files != null) && (files.size() > 0)) {
            req.setFiles(files);
        }

        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                WAVoValidateResult result = validateResult(request, voRequest, new WAControllerCompletionBlock() {
                    @Override
                    public void run() {
                        commentAdd(comment, firstname, surname, phoneNumber, stayAnonymous, files, block, voRequest);
                    }
                });
                handleBlockRetry(result, block);
            }
        });

        req.start();

    }

    public void commentAdd(String comment, int discussionId, int parentId, File file, final WAControllerCompletionBlock block) {
         commentAdd(comment, discussionId, parentId, file, block, new WAVoRequest());
    }

    /**
     * Posts a comment to a discussion, with media and link always sent empty. A parentId of 0 or
     * above is sent as the reply parent; a negative value sends none, so a top-level comment
     * passes -1 or lower. One optional file goes under the attachment key, and retries follow the
     * same once-only rule as the form submission.
     */
    private void commentAdd(final String comment, final int discussionId, final int parentId, final File file, final WAControllerCompletionBlock block, final WAVoRequest voRequest) {

        ContentValues parameters = new ContentValues();
        parameters.put("data[Comment][discussion_id]", String.valueOf(discussionId));
        parameters.put("data[Comment][media]", "");
        parameters.put("data[Comment][link]", "");
        parameters.put("data[Comment][comment]", comment);

        if (parentId >= 0) {
            parameters.put("data[Comment][parent_id]", String.valueOf(parentId));
        }

        String url = DDUtils.createUrlRelativeToApiUrl("/comments/post.json").toString();

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setFormParams(parameters);

        req.fileKey = "data[Comment][attachment]";

        if (file != null) {
            req.setFile(file);
        }

        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                WAVoValidateResult result = validateResult(request, voRequest, new WAControllerCompletionBlock() {
                    @Override
                    public void run() {
                        commentAdd(comment, discussionId, parentId, file, block, voRequest);
                    }
                });
                handleBlockRetry(result, block);
            }
        });

        req.start();

    }

    /**
     * Only logged-in users send the request; for others the block is never run.
     */
    public void followAuthor(boolean follow, int authorId, final WAControllerCompletionBlock block){
        if (isLoggedIn()) {
            followAuthor(follow, authorId, block, new WAVoRequest());
        }
    }

    /**
     * Follow and unfollow share one endpoint, with the action and the author id in the query. A
     * RETRIED result runs nothing, because the replay will report instead. Otherwise the block
     * receives success, a message from DDUtils.getMessage and the raw validate result as
     * customData.
     */
    private void followAuthor(final boolean follow, final int authorId, final WAControllerCompletionBlock block, final WAVoRequest voRequest){

        String url = DDUtils.createUrlRelativeToApiUrl("/stalking.json?type=author&action=" + (follow ? "follow" : "unfollow") + "&id=" + authorId).toString();

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                WAVoValidateResult result = validateResult(request, voRequest, new WAControllerCompletionBlock() {
                    @Override
                    public void run() {
                        followAuthor(follow, authorId, block, voRequest);
                    }
                });

                if (result.errorCode != WA_ERROR_CODE_RETRIED) {
                    if (result.errorCode == WA_ERROR_CODE_OK) {
                        if (request.result != null) {
                            WAVoHeaderMessageBox headerData = null;
                            try {
                                headerData = WAVoHeaderMessageBox.jsonToVo(new JSONObject(request.result));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A header message from the response is shown only when its text is
                            // non-empty; a JSON error is printed and skips it.
                            if ((headerData != null) && (headerData.message != null) && headerData.message.length() > 0) {
                                showHeaderMessageBox(headerData);
                            }
                        }
                    }
                    if (block != null) {
                        block.success = result.errorCode == WA_ERROR_CODE_OK;
                        block.message = DDUtils.getMessage(result.errorCode, result.message);
                        block.customData = result;

                        DDUtils.runOnUiThread(block);
                    }
                }
            }
        });

        req.start();

    }

    /**
     * Only logged-in users send the request; for others the block is never run.
     */
    public void followTag(boolean follow, int tagId, final WAControllerCompletionBlock block){
        if (isLoggedIn()) {
            followTag(follow, tagId, block, new WAVoRequest());
        }
    }

    /**
     * Same flow as followAuthor, with type=tag and the tag id in the query.
     */
    private void followTag(final boolean follow, final int tagId, final WAControllerCompletionBlock block, final WAVoRequest voRequest){
        String url = DDUtils.createUrlRelativeToApiUrl("/stalking.json?type=tag&action=" + (follow ? "follow" : "unfollow") + "&id=" + tagId).toString();

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                WAVoValidateResult result = validateResult(request, voRequest, new WAControllerCompletionBlock() {
                    @Override
                    public void run() {
                        followTag(follow, tagId, block, voRequest);
                    }
                });

                if (result.errorCode != WA_ERROR_CODE_RETRIED) {
                    if (result.errorCode == WA_ERROR_CODE_OK) {
                        WAVoHeaderMessageBox headerData = null;
                        try {
                            headerData = WAVoHeaderMessageBox.jsonToVo(new JSONObject(request.result));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ((headerData != null) && (headerData.message != null) && headerData.message.length() > 0) {
                            showHeaderMessageBox(headerData);
                        }
                    }

                    if (block != null) {
                        block.success = result.errorCode == WA_ERROR_CODE_OK;
                        block.message = DDUtils.getMessage(result.errorCode, result.message);
                        block.customData = result;

                        DDUtils.runOnUiThread(block);
                    }
                }

            }
        });

        req.start();
    }

    /**
     * Poll
     */

    public void pollVote(WAVoElementPoll _voElementPoll, int answerId) {
        // Votes are sent for logged-in users and for polls that do not require login; any other
        // vote is dropped silently.
        if (isLoggedIn() || !_voElementPoll.requiresUserLogin) {
            pollVote(_voElementPoll, answerId, new WAVoRequest());
        }
    }

    /**
     * Works on a copy of the poll so a replay after silent login uses the values captured here.
     * The response is validated only to allow the retry, and no result is passed back to the
     * caller.
     */
    private void pollVote(final WAVoElementPoll _voElementPoll, final int answerId, final WAVoRequest voRequest) {

        final WAVoElementPoll voElementPoll = _voElementPoll.copy();

        String url = DDUtils.createUrlRelativeToApiUrl("/polls/vote.json?poll_id=" + voElementPoll.pollId + "&answer_id=" + answerId).toString();

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);

        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                validateResult(request, voRequest, new WAControllerCompletionBlock() {
                    @Override
                    public void run() {
                        pollVote(voElementPoll, answerId, voRequest);
                    }
                });
            }
        });

        req.start();

    }

    //push controller accessor
    public WAControllerPush getPushController() {
        return pushController;
    }

    /**
     * Creates the push controller once. init and registerIfNecessary run on every call, and the
     * only caller here is the first getSharedInstance.
     */
    private void activatePushes(Context context, SharedPreferences preferences) {
        if (pushController == null) {
            pushController = new WAControllerPush();
        }
        pushController.init(context, preferences, model, this);
        pushController.registerIfNecessary();
    }

    /**
     * Wraps LocationManager. The provider is picked once at construction with an empty Criteria
     * and enabledOnly set to false, so it may be a disabled provider; both lookups return null
     * when no provider exists.
     */
    private class GeoPositionService {

        private LocationManager locationManager;
        private String bestProvider;
        private LocationListener loc_listener;

        public GeoPositionService(Context context) {

            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            this.bestProvider = this.locationManager.getBestProvider(new Criteria(), false);

            // The listener removes itself on the first fix. This turns requestLocationUpdates with
            // zero interval and zero distance into a one-shot update.
            this.loc_listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

        }

        public Location getLastKnownLocation() {

            Location location = null;
            if (bestProvider != null) {
               location = locationManager.getLastKnownLocation(bestProvider);
            }

            return location;
        }


        /**
         * Starts a fresh update through the listener but returns the last known location at once,
         * so the new fix only helps later calls. The provider is looked up again here. Any
         * exception, such as the SecurityException raised without location permission, is printed
         * and null is returned.
         */
        public Location requestSingleUpdate() {

            Location location = null;

            if (bestProvider == null) {
                return null;
            }
            try {
                Criteria criteria = new Criteria();
                String provider = locationManager.getBestProvider(criteria, false);

                if (provider == null) {
                    return null;
                }

                locationManager.requestLocationUpdates(provider,
                        0/*minTime*/, 0/*minDistance*/, loc_listener);

                location = locationManager.getLastKnownLocation(provider);

            } catch (Exception e) {
                //app permission needed!

                e.printStackTrace();
            }


            return location;
        }
    }

    /**
     * Stores the user's location opt-in. The helpers below read it with a default of true, so
     * location stays allowed until this is called with false.
     */
    public static void setAllowsLocationManager(boolean allowsLocationManager) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(WAController.WA_ALLOWS_LOCATION_MANAGER, allowsLocationManager);
        editor.apply();

    }

    public static boolean allowsLocationManager() {
        return sharedPreferences.getBoolean(WAController.WA_ALLOWS_LOCATION_MANAGER, true);
    }

    /**
     * Returns null without touching the location service when the user opted out; the same holds
     * for getLastKnownUserLocation.
     */
    public static Location requestSingleUpdate() {

        Location location = null;

        if (allowsLocationManager()) {
            location = geoPositionService.requestSingleUpdate();
        }

        return location;
    }

    public static Location getLastKnownUserLocation() {

        Location location = null;

        if (allowsLocationManager()) {
            location = geoPositionService.getLastKnownLocation();
        }

        return location;
    }

    /**
     * Formats the fix as "lat,long"; for example 47.37 and 8.54 give "47.37,8.54". No location
     * gives an empty string.
     */
    public static String getLastKnownUserLocationString() {

        Location location = WAController.getLastKnownUserLocation();
        if (location != null) {
            return location.getLatitude() + "," + location.getLongitude();
        }

        return "";
    }

    /**
     * Receiver for the refresh alarm. It obtains the shared instance, which also runs init with
     * the receiver's context, and then calls refreshCookies.
     */
    public static class CookieRefresher extends BroadcastReceiver {

        Context _context;

        @Override
        public void onReceive(Context context, Intent intent) {
            _context = context;
            WAController.getSharedInstance(context).refreshCookies();
        }

    }

    /**
     * Start and stop must build the same broadcast Intent with this request code so that cancel
     * matches the PendingIntent that was scheduled.
     */
    private static int COOKIE_REFRESH_REQUEST_CODE = 666;

    /**
     * Cancels any earlier alarm first so only one schedule exists. It then sets an inexact
     * repeating RTC wake-up alarm that first fires half a day (12 hours) from now and repeats
     * every 12 hours.
     */
    public void startCookieRefreshAlarm() {
        stopCookieRefreshAlarm();

        Intent intent = new Intent(_context, CookieRefresher.class);
        PendingIntent pintent = PendingIntent.getBroadcast(_context, COOKIE_REFRESH_REQUEST_CODE, intent, 0);
        AlarmManager alarm = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);

        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, pintent);
    }

    public void stopCookieRefreshAlarm() {

        Intent intent = new Intent(_context, CookieRefresher.class);
        PendingIntent sender = PendingIntent.getBroadcast(_context, COOKIE_REFRESH_REQUEST_CODE, intent, 0);
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Sends the session check with no completion block, so the response is not read here.
     */
    public void refreshCookies() {

        URL url = DDUtils.createUrlRelativeToBaseUrl("/users/check_session.json");

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
        req.start();

    }

    /**
     * Creates the message box controller on first use, then queues the box on it.
     */
    public void showHeaderMessageBox(WAVoHeaderMessageBox data) {

        if (_messageBoxController == null) {
            _messageBoxController = new WAHeaderMessageBoxController(this);

        }
        _messageBoxController.addMessageBox(data);
    }

    /**
     * Builds a header message from a URL's query: txt is the text, txt_color the colour string,
     * and ok_button "1" keeps the box until confirmed. A missing txt_color or ok_button makes
     * URLDecoder.decode throw on null; that is caught and leaves white text and a box that hides
     * automatically. For example, "?txt=Hi&ok_button=1" gives "Hi" in white, not hidden
     * automatically.
     */
    public void showHeaderMessageBox(String url) {

        String message = "";
        int textColor = Color.WHITE;
        boolean okButton = false;

        Uri uri = Uri.parse(url);

        // getQueryParameter has already decoded the text; an absent one leaves the message empty.
        String txt = uri.getQueryParameter("txt");
        if (txt != null) {
            message = txt;
        }

        try {
            textColor = DDUtils.hexStringToUiColor(URLDecoder.decode(uri.getQueryParameter("txt_color"), "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            okButton = "1".equals(URLDecoder.decode(uri.getQueryParameter("ok_button"), "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        WAVoHeaderMessageBox messageBox = new WAVoHeaderMessageBox();

        messageBox.message = message;
        messageBox.textColor = textColor;
        messageBox.hidesAutomatically = !okButton;

        this.showHeaderMessageBox(messageBox);

    }

    /**
     * Handles the native_story_id and native_tag_name parameters, checking the story first, and
     * returns false when neither is present. The story id goes through Integer.parseInt, so a
     * non-numeric value throws.
     */
    public boolean catchStoryOrTag(Activity presentedActivity, String url) {

        boolean handled = true;

        Uri uri = Uri.parse(url);

        if (uri.getQueryParameter("native_story_id") != null) {
            int storyId = Integer.parseInt(uri.getQueryParameter("native_story_id"));
            openStoryById(presentedActivity, storyId, url);
        } else if (uri.getQueryParameter("native_tag_name") != null) {
            openTagFrontByTagName(presentedActivity, uri.getQueryParameter("native_tag_name"), true);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Routes a link to the matching screen and returns true when it was handled; a null activity
     * or an unparsable URL gives false. mailto links open a send intent and tel links a view
     * intent. Absolute URLs that WALinkHandler does not accept open externally and count as
     * handled even if starting the activity fails. Site paths are then matched in order: home,
     * media, endpoints left to the caller, story ids and finally tag names.
     */
    public boolean evilCatchStoryOrTagMethod(Activity presentedActivity, String urlString, boolean userInduced) {

        if (presentedActivity == null) {
            return false;
        }

        // MailTo.parse splits out recipient, subject and body for the send intent; the
        // message/rfc822 type asks for mail apps.
        if (urlString.startsWith("mailto:")) {
            MailTo mailInfo = MailTo.parse(urlString);

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailInfo.getTo()});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailInfo.getSubject());
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailInfo.getBody());

            presentedActivity.startActivity(emailIntent);

            return true;
        }

        if (urlString.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            presentedActivity.startActivity(intent);

            return true;
        }

        String path;
        URL url = null;

        // A string starting with a slash is taken as a site path as it is; only full URLs are
        // parsed.
        if (urlString.startsWith("/")) {
            path = urlString;
        } else {

           try {
                url = new URL(urlString);
             } catch (MalformedURLException e) {
                 e.printStackTrace();
            }

            if (url == null) {
                return false;
            }

            path = url.getPath();

            //handle out of url modal Browser
            if (!WALinkHandler.isWatsonUrl(url)) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    presentedActivity.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        if (path.startsWith("/")) {

            //home
            if (path.equals("/")) {

                // The bare root path opens the front home screen.
                openTagFrontHome(presentedActivity, userInduced);

                return true;
            }

            //media
            if (path.matches("^/((imgdb|u|w)/|videos).*$")) {
                // Media paths such as /imgdb/..., /u/..., /w/... or anything starting with /videos
                // open in the in-app browser without a continue button.
                openInAppBrowserWithUrlString(presentedActivity, urlString, false);

                return true;
            }

            // Paths under /ajax/, /api/ or /users/ with something after the slash return false,
            // leaving them to the caller.
            if (path.matches("^/(ajax|api|users)/.+$")) {
                return false;

            }

            // Story ids are tried with three anchored patterns, each only if the earlier ones
            // found nothing; because of the ^ anchor, find matches at most once. "/!123456789" or
            // "/news/articles/123456789" give the nine digits from group 3. "/!42" gives 42
            // through the second pattern, and "/a/b/12345-title" gives 12345 through the third.
            // When nothing matches, storyId stays 0 and tag matching follows.
            int storyId = 0;
            String regex = "^/(\\!|([^\\?/]+)/articles/)(\\d{9})";
            Matcher matcher = Pattern.compile(regex).matcher(path);
            while (matcher.find()) {
                storyId = Integer.valueOf(matcher.group(3));
            }

            if (storyId == 0) {
                regex = "^/\\!(\\d+)";
                matcher = Pattern.compile(regex).matcher(path);
                while (matcher.find()) {
                    storyId = Integer.valueOf(matcher.group(1));
                }
            }

            if (storyId == 0) {
                regex = "^/[^/]+/[^/]+/(\\d+)-.+";
                matcher = Pattern.compile(regex).matcher(path);
                while (matcher.find()) {
                    storyId = Integer.valueOf(matcher.group(1));
                }
            }

            //story
            if (storyId > 0) {
                // A positive id opens the story screen with the full link.
                openStoryById(presentedActivity, storyId, urlString);

                return true;
            }

            //tag
            regex = "^/([^!\\?/]{2,})";
            // The tag pattern takes the first path segment of at least two characters containing
            // no !, ? or /. For "/Some+Tag" the plus signs become %20 and Uri.decode yields "Some
            // Tag". One-character segments and segments starting with ! find no tag and return
            // false.
            matcher = Pattern.compile(regex).matcher(path);
            String tagName = null;

            while (matcher.find()) {
                tagName = matcher.group(1);
            }

            if (DDUtils.hasContent(tagName)) {
                try {
                    assert tagName != null;
                    tagName = tagName.replaceAll("\\+", "%20");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            tagName = Uri.decode(tagName);
            openTagFrontByTagName(presentedActivity, tagName, userInduced);

            return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Opens the report form only from an Activity, because a result is requested; IS_USER_REPORTER
     * is set to true.
     */
    public void presentUserInputFormModal(Context context) {
        if ((context != null) && (context instanceof Activity)) {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, WAViewControllerUserInputForm.class);
            intent.putExtra("IS_USER_REPORTER", true);
            activity.startActivityForResult(intent, 0);
        }
    }

    public void openStoryById(ContextWrapper contextWrapper, int storyId, String storyLink) {
        openStoryById(contextWrapper, storyId, storyLink, null);
    }

    /**
     * Opens a story screen with the id, link and utm source as extras. takeAction passes "push" as
     * the source, and the other calls in this class pass null.
     */
    public void openStoryById(ContextWrapper contextWrapper, int storyId, String storyLink, String utmSourceValue) {
        if (contextWrapper != null) {
            Intent intent = new Intent(contextWrapper, WAViewControllerStory.class);
            intent.putExtra("STORY_ID", storyId);
            intent.putExtra("STORY_LINK", storyLink);
            intent.putExtra("STORY_UTM_SOURCE", utmSourceValue);
            contextWrapper.startActivity(intent);
        }
    }

    public void openTagFrontHome(ContextWrapper contextWrapper, boolean userInduced) {
        openTagFrontHome(contextWrapper, userInduced, false, "");
    }

    /**
     * Opens the front screen; the dashboard flag and its fallback message are carried as extras.
     */
    public void openTagFrontHome(ContextWrapper contextWrapper, boolean userInduced, boolean openDashboard, String dashboardFallbackMessage) {
        if (contextWrapper != null) {
            Intent intent = new Intent(contextWrapper, WAViewControllerFront.class);
            intent.putExtra("USER_INDUCED", userInduced);
            intent.putExtra("OPEN_DASHBOARD", openDashboard);
            intent.putExtra("OPEN_DASHBOARD_MESSAGE", dashboardFallbackMessage);
            contextWrapper.startActivity(intent);
        }
    }

    public void openTagFrontByTagId(Activity activity, int tagFrontId, boolean userInduced) {
        if (activity != null) {
            Intent intent = new Intent(activity, WAViewControllerFront.class);
            intent.putExtra("SYNC_TAG_BY_ID", tagFrontId);
            intent.putExtra("USER_INDUCED", userInduced);
            activity.startActivity(intent);
        }
    }

    /**
     * An empty tag name or a null context opens nothing.
     */
    public void openTagFrontByTagName(ContextWrapper contextWrapper, String tagName, boolean userInduced) {
        if ((contextWrapper != null) && DDUtils.hasContent(tagName)) {
            Intent intent = new Intent(contextWrapper, WAViewControllerFront.class);
            intent.putExtra("SYNC_TAG_BY_NAME", tagName);
            intent.putExtra("USER_INDUCED", userInduced);
            contextWrapper.startActivity(intent);
        }
    }

    public void openSettings(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, WAViewControllerSettings.class);
            activity.startActivity(intent);
        }
    }

    public void openDeveloperSettings(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, DeveloperSettingsActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * The relative path is resolved against the base URL by openInAppBrowserWithUrlString.
     */
    public void openAgb(Activity activity) {
        openInAppBrowserWithUrlString(activity, "/w/agb.html");
    }

    public void openGalleryByVoElementGallery(WAVoElementGallery elementGallery, ContextWrapper contextWrapper) {
        if (contextWrapper != null) {
            Intent intent = new Intent(contextWrapper, WAViewControllerGallery.class);
            intent.putExtra("VO_ELEMENT_GALLERY", elementGallery);
            contextWrapper.startActivity(intent);
        }
    }

    /**
     * Requires a non-empty gallery id; the slide index is passed unchanged.
     */
    public void openGalleryByGalleryId(String galleryId, ContextWrapper contextWrapper, int currentSlideIndex) {
        if (contextWrapper != null && DDUtils.hasContent(galleryId)) {
            Intent intent = new Intent(contextWrapper, WAViewControllerGallery.class);
            intent.putExtra("GALLERY_ID", galleryId);
            intent.putExtra("GALLERY_SLIDE_INDEX", currentSlideIndex);
            contextWrapper.startActivity(intent);
        }
    }

    /**
     * Shows HTML in a zoomable slipper with no header and a slide animation. The no-animation flag
     * suppresses the standard activity transition so that the slide is the only one shown.
     */
    public void openSlipperWithHtml(ContextWrapper contextWrapper, String html) {
        if ((contextWrapper != null) && (html != null)) {
            Intent intent = new Intent(contextWrapper, WAViewControllerSlipper.class);

            intent.putExtra("HTML", html);
            intent.putExtra("ALLOW_ZOOM", true);

            EnumSet<WAViewControllerSlipper.InAppBrowserControls> controls = EnumSet.of(WAViewControllerSlipper.InAppBrowserControls.NO_HEADER, WAViewControllerSlipper.InAppBrowserControls.SLIDE_ANIMATION);
            intent.putExtra("CONTROLS", controls);

            //avoid showing the default activity animation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            contextWrapper.startActivity(intent);
        }
    }

    public void openInAppBrowserWithUrl(ContextWrapper contextWrapper, URL url, boolean hasContinueButton) {
        if ((contextWrapper != null) && (url != null)) {
            Intent intent = new Intent(contextWrapper, WAViewControllerInAppBrowser.class);
            intent.putExtra("URL_KEY", url.toString());
            intent.putExtra("HAS_CONTINUE_BUTTON", hasContinueButton);
            contextWrapper.startActivity(intent);
        }
    }

    public void openInAppBrowserWithUrlString(ContextWrapper contextWrapper, String stringUrl) {
         openInAppBrowserWithUrlString( contextWrapper,  stringUrl, false);
    }

    /**
     * Full URLs are parsed directly; anything not starting with "http" is resolved against the
     * base URL instead. For example, "/w/agb.html" first fails to parse (the exception is printed)
     * and then becomes a base-relative URL. A null or empty string opens nothing.
     */
    public void openInAppBrowserWithUrlString(ContextWrapper contextWrapper, String stringUrl, boolean hasContinueButton) {
        if (DDUtils.hasContent(stringUrl)) {
            URL url = null;

            try {
                url = new URL(stringUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (!stringUrl.startsWith("http")) {
                url = DDUtils.createUrlRelativeToBaseUrl(stringUrl);
            }

            if (url != null) {
                openInAppBrowserWithUrl(contextWrapper, url, hasContinueButton);
            }
        }
    }


    /**
     * On pads, an activity that implements WADashboardOpener opens the dashboard itself; otherwise
     * the front screen is started from the current activity with the dashboard flag. On phones, an
     * empty offline message opens the dashboard for a result, and a non-empty one opens the
     * not-logged-in screen instead. Each phone path sends an analytics event, and the dashboard
     * view is collected on phones only.
     */
    public void openDashBoard(Activity activity, String offlineMessage) {

        if (DDUtils.isPad()) {
            if (activity instanceof WADashboardOpener) {
                ((WADashboardOpener) activity).openDashBoard();
            } else {
                openTagFrontHome(get_CurrentActivity(), true, true, offlineMessage);
            }
        } else {
            if (!DDUtils.hasContent(offlineMessage)) {
                if (activity != null) {
                    WAGoogleAnalytics.sendEvent("Mein watson", "Dashboard manuell geöffnet", (isLoggedIn() ? "User eingeloggt" : "User nicht eingeloggt"));
                    Intent intent = new Intent(activity, WAViewControllerDashBoard.class);
                    intent.putExtra(WAViewControllerDashBoard.OFFLINE_MESSAGE, offlineMessage);
                    activity.startActivityForResult(intent, 0);
                }
            } else {
                if (activity != null) {
                    Intent intent = new Intent(activity, WAViewControllerNotLoggedIn.class);
                    activity.startActivity(intent);
                }
                WAGoogleAnalytics.sendEvent("Mein watson", "Dashboard automatisch geöffnet", "User nicht eingeloggt");
            }

            Collector.getSharedCollector().collect("dashboard.view", null);

        }
    }

    /**
     * A positive request code marks the screen to return and starts it for a result; 0 or below
     * starts it plainly.
     */
    public void showSignUpScreen(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, WAViewControllerSignUp.class);
            if (requestCode > 0) {
                intent.putExtra("SIGNUP_RETURN", true);
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Pads and phones get the same login screen; the request code is handled as in
     * showSignUpScreen.
     */
    public void showLoginScreen(Activity activity, int requestCode) {

        if (activity != null) {

            Intent intent = null;

            if (DDUtils.isPad()) {
                intent = new Intent(activity, WAViewControllerLoginPad.class);
            } else {
                intent = new Intent(activity, WAViewControllerLoginPad.class);
            }

            if (requestCode > 0) {
                intent.putExtra("SIGNUP_RETURN", true);
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * When the context is the front screen and its controller reports it is showing the front,
     * that screen reloads in place. Otherwise the configured start activity is launched with the
     * loading-screen choice.
     */
    public void openFront(Context context, boolean userInduced, boolean alternativeLoadingScreen) {
        if (context != null) {

            if ((context instanceof WAViewControllerFront)) {
                WAViewControllerFront viewControllerFront = (WAViewControllerFront)context;
                if (viewControllerFront.get_controllerFront().getIsFront()) {
                    viewControllerFront.get_controllerFront().reload(viewControllerFront, userInduced);
                    return;
                }
            }

            Intent intent = new Intent(context, WASettings.START_ACTIVITY);
            intent.putExtra("alternativeLoadingScreen", alternativeLoadingScreen);
            context.startActivity(intent);
        }
    }

    public void openFront(Context context, boolean userInduced) {
        openFront(context, userInduced, false);
    }

    public void openChangelog(Context context) {
        //TODO implement changelog viewController
    }

    // Validator
    public WAVoValidateResult validateResult(AMServiceRequest2.VoRequest request, WAVoRequest vo, WAControllerCompletionBlock block) {

        // Turns a finished request into an error code and message. It starts at FATAL with an
        // unknown-error text, and a null request keeps that. A no-connection status maps to that
        // status code and a translated message. A non-empty JSON body sets the code from "code",
        // falling back to "error" and then to -1, and sets the message from "message"; a non-JSON
        // body keeps FATAL.
        WAVoValidateResult r = new WAVoValidateResult();
        r.errorCode   = WA_ERROR_CODE_FATAL;
        r.message    = Translate.translate("An unknown error occured");

        if (request != null) {

            if (request.statusCode == AMServiceRequest2.WA_STATUS_NO_INTERNET_CONNECTION) {
                r.message = Translate.translate("not_connected_to_internet");
                r.errorCode = request.statusCode;
            } else {
                JSONObject jsonObject = null;
                if (DDUtils.hasContent(request.result)) {
                    try {
                        jsonObject = new JSONObject(request.result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObject != null) {
                    r.jsonObject = jsonObject;

                    L.v("JSON: %s", request.result);
                    // parse

                    int error = jsonObject.optInt("error", -1);

                    // Example: {"error":0} gives optInt("code", 0) = 0, which is OK, while
                    // {"code":2003} gives 2003 whatever "error" holds.
                    r.errorCode =  jsonObject.optInt("code", error);

                    r.message = jsonObject.optString("message", "");

                    //if not logged in (code 2003), try to silently log ins with last mail/pwd
                    //only if a block and a voRequest was committed!
                    //only make one retry!
                    if (r.errorCode == WA_ERROR_CODE_NOT_AUTHENTICATED && vo != null) {
                        // A retry needs both the WAVoRequest and a block, and the flag on the
                        // request allows only one. The code becomes RETRIED so callers stay
                        // silent. silentLogin runs the block on success or failure, and the replay
                        // blocks ignore success, so the request is always re-sent; a second 2003
                        // then passes through unchanged. For a try-out user no login is attempted
                        // and the block does not run.
                        if (block != null && (!vo.reTriedRequest)) {
                            vo.reTriedRequest = true;
                            r.errorCode = WA_ERROR_CODE_RETRIED;
                            silentLoginIfIsNotTryoutUser(block, WAVoSessionUser.SESSION_STATE.INVALID);
                        }
                    }

                }
            }
        }

            return r;
    }

    /**
     * Reports to the caller unless the request is being replayed, in which case the replay reports
     * instead.
     */
    private void handleBlockRetry(WAVoValidateResult result, final WAControllerCompletionBlock block) {
        if ((result.errorCode != WA_ERROR_CODE_RETRIED) && (block != null)) {
            block.success = result.errorCode == WA_ERROR_CODE_OK;
            block.message = DDUtils.getMessage(result.errorCode, result.message);

            DDUtils.runOnUiThread(block);
        }
    }

    /**
     * Like handleBlockRetry but always reports; used for calls made without a retry.
     */
    private void handleBlock(WAVoValidateResult result, final WAControllerCompletionBlock block) {
        if (block != null) {
            block.success = result.errorCode == WA_ERROR_CODE_OK;
            block.message = DDUtils.getMessage(result.errorCode, result.message);
            DDUtils.runOnUiThread(block);
        }
    }

    /**
     * Observable ignores notifyObservers unless setChanged was called first, so both run together
     * inside the runnable handed to DDUtils.runOnUiThread; the data is one of the WA_OBSERVER_*
     * keys.
     */
    private void notify(final Object data) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(data);
            }
        };
        DDUtils.runOnUiThread(runnable);
    }

    /**
     * Shows an in-app alert for a push received while the app is open, skipping a push whose id
     * equals the last one. Typed pushes get Open and Close buttons, where Open runs takeAction on
     * the current activity; UNDEFINED pushes get only OK. The dialogs are built inside the posted
     * runnable and are skipped when no activity is current at that time, but the id is recorded
     * either way, so the same push is not shown later.
     */
    public void handleNotificationWhenAppIsOpen(final WAVoPushNotification notification) {
        L.d("[PUSH] Push received when app was active.");

        if (_lastReceivedPushId != notification.id) {
            if (notification.type != WAVoPushNotification.PushType.UNDEFINED) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (_activity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                            builder.setTitle(Translate.translate("push_notification_title"));
                            builder.setMessage(notification.message);
                            builder.setCancelable(true);
                            builder.setPositiveButton(Translate.translate("open"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (_activity != null) {

                                                takeAction(_activity, notification);
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                            );
                            builder.setNegativeButton(Translate.translate("close"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }
                            );

                            try {
                                AlertDialog alert = builder.create();
                                alert.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                };

                DDUtils.runOnUiThread(runnable);


            } else {
                DDUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if (_activity == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setTitle(Translate.translate("push_notification_title"));
                builder.setMessage(notification.message);
                builder.setCancelable(true);

                builder.setPositiveButton(Translate.translate("ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );

                try {
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                    }
                });
            }
            _lastReceivedPushId = notification.id;
        }
    }

    /**
     * Opens the screen for the push type: the front, a story by numeric value, a tag front by
     * name, or a URL in the in-app browser. The push.view event is collected for every non-null
     * push with a type label, value and message. Returns false for UNDEFINED pushes or null
     * arguments.
     */
    private boolean takeAction(ContextWrapper contextWrapper, WAVoPushNotification voPushNotification) {

        boolean handled = true;

        if ((contextWrapper != null) && (voPushNotification != null)) {

            if (voPushNotification.type != WAVoPushNotification.PushType.UNDEFINED) {

                if (voPushNotification.type == WAVoPushNotification.PushType.FRONT) {
                    openTagFrontHome(contextWrapper, false);
                }

                if (voPushNotification.type == WAVoPushNotification.PushType.STORY) {
                    // STORY values must be numeric, because Integer.valueOf throws otherwise.
                    int storyId = Integer.valueOf(voPushNotification.value);
                    openStoryById(contextWrapper, storyId, null, "push");
                }

                if (voPushNotification.type == WAVoPushNotification.PushType.TAGFRONT) {
                    String tagName = voPushNotification.value;
                    openTagFrontByTagName(contextWrapper, tagName, false);
                }

                if (voPushNotification.type == WAVoPushNotification.PushType.URL) {
                    String urlString = voPushNotification.value;
                    openInAppBrowserWithUrlString(contextWrapper, urlString);
                }
            }


            //collect event
            HashMap<String, Object> properties = new HashMap<>();
            HashMap<String, Object> pushProperties = new HashMap<>();

            switch (voPushNotification.type) {
                case UNDEFINED: {
                    pushProperties.put("type", "undefined");
                }
                break;
                case FRONT: {
                    pushProperties.put("type", "front");
                }
                break;
                case TAGFRONT: {
                    pushProperties.put("type", "tag_front");
                }
                break;
                case STORY: {
                    pushProperties.put("type", "story");
                }
                break;
                case URL: {
                    pushProperties.put("type", "url");
                }
                default:
                    break;
            }

            pushProperties.put("value", voPushNotification.value);
            pushProperties.put("message", voPushNotification.message);

            properties.put("push_view", pushProperties);

            Collector.getSharedCollector().collect("push.view", properties);

            handled = voPushNotification.type != WAVoPushNotification.PushType.UNDEFINED;

        } else {
            handled = false;
        }

        return handled;
    }

}
