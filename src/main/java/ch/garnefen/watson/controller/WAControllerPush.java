/*
 * Keeps the device registered for push messages, first with Google Cloud Messaging (GCM) for a
 * device token and then with a configured push server that receives the token and the ids of
 * subscribed tags. Callers queue WAPushRegistration requests. Once init's tag load has completed
 * and a push service URL is configured, a single background thread takes the requests one at a
 * time and blocks on each GCM and server call. The token, the app version it was stored under and
 * the last registration time are kept in SharedPreferences. The tag list lives in the model, and
 * observers are told on the UI thread whenever it is stored.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import ch.garnefen.watson.L;
import ch.garnefen.watson.model.WaModel;
import ch.garnefen.watson.model.vo.WAVoTag;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WAResultBlock2;
import ch.garnefen.watson.util.WASettingsController;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAControllerPush extends Observable {

    private static String TAG = "[PUSH] ";

    /**
     * Pending registration requests. The priority order from WAPushRegistration.compareTo puts
     * non-forced requests ahead of forced ones, and take() on the consumer thread blocks while the
     * queue is empty.
     */
    private PriorityBlockingQueue<WAPushRegistration> registrations = new PriorityBlockingQueue<>();
    private Context context;
    private SharedPreferences preferences;
    private WaModel model;
    private WAController waController;
    /**
     * Only handleRegistrations sets this flag and nothing clears it, so each instance starts at
     * most one consumer thread.
     */
    private boolean consumerStarted;

    /**
     * Must run before any queued request can be processed, because the consumer thread is started
     * only from the completion of the tag load begun here.
     */
    public void init(Context context, SharedPreferences preferences, WaModel model, WAController waController) {
        this.context = context;
        this.preferences = preferences;
        this.model = model;
        this.waController = waController;
        loadAvailableTags();
    }

    private boolean hasPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // 0 is ConnectionResult.SUCCESS; any other code counts as Play Services being unavailable.
        return googleAPI.isGooglePlayServicesAvailable(context) == 0;
    }

    public static void showErrorDialogIfPlayServicesNotAvailable(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(activity);
        // Only logs, and only for errors the user cannot resolve; resolvable errors and success
        // produce no output.
        if (resultCode != 0 && !googleAPI.isUserResolvableError(resultCode)) {
            L.i(TAG + "This device is not supported by Google Play Services.");
        }
    }

    public void register() {
        // A forced request with null tags, so the tags are read from the model when the consumer
        // takes the request, not when it is queued.
        registrations.add(new WAPushRegistration(true, null));
    }

    /**
     * Only when a push service URL is configured. Otherwise requests stay in the queue and nothing
     * is sent. Called from every tag-load completion, whether or not the load succeeded; only the
     * first call starts the one consumer thread.
     */
    private void handleRegistrations(){
        if(!consumerStarted && DDUtils.hasContent(WASettingsController.sharedInstance(context).stringForKey("push_service_url"))) {
            consumerStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop never ends. An interrupt while waiting in take() is swallowed and
                    // the thread goes back to waiting.
                    while (true) {
                        try {
                            WAPushRegistration registrationRequest = registrations.take();
                            if(registrationRequest != null){
                                register(registrationRequest.tags == null ? getLocalTags() : registrationRequest.tags, registrationRequest.forceRegistration);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Non-forced: the push server is contacted only when more than 24 hours have passed since the
     * last recorded registration.
     */
    public void registerIfNecessary(){
        registrations.add(new WAPushRegistration(false, null));
    }

    /**
     * Stores the list in the model first so observers see the new subscriptions, then queues a
     * forced request that carries this exact list. A null list is ignored entirely.
     */
    public void register(List<WAVoTag> tags) {
        if(tags != null) {
            storeTags(tags);
            registrations.add(new WAPushRegistration(true, tags));
        }
    }

    /**
     * Without Play Services nothing happens. With no valid token, a GCM registration runs first
     * and then the server registration. With a token, only the server registration runs.
     */
    private void register(List<WAVoTag> tags, boolean forceRegistration) {
        if (!hasPlayServices()) {
            L.i(TAG + "Cannot register with GCM. Google Play Services were not found on this device.");
        } else if (isRegistrationWithGcmNeeded()) {
            registerWithGcm(tags, forceRegistration);
        } else {
            registerWithPushService(tags, forceRegistration);
        }
    }

    private boolean isRegistrationWithGcmNeeded() {
        // Reading the token can itself send a silent server registration and clear the stored
        // token check (see getDeviceToken), after which this returns true.
        return getDeviceToken().isEmpty();
    }

    private String getDeviceToken() {
        String registrationId = preferences.getString("PROPERTY_REG_ID", "");
        if (registrationId == null || registrationId.isEmpty()) {
            L.i(TAG + "No device token found in preferences.");
            return "";
        }

        // Example: a token stored under version 41 with the app now at 42 resets the last
        // registration time, sends the old token with an empty tag list as a forced silent
        // registration, and returns "" so the caller fetches a new GCM token.
        int registeredVersion = preferences.getInt("", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            L.i(TAG + "App version changed.");
            resetLastRegistrationTime();
            registerWithPushService(registrationId, new ArrayList<WAVoTag>(), true, true);

            return "";
        }

        return registrationId;
    }

    /**
     * Returns 0 when the package manager is missing or the lookup throws, so a version that cannot
     * be read compares equal only to a stored 0.
     */
    private int getAppVersion() {
        try {
            int version = 0;
            PackageManager contextWrapper = context.getPackageManager();
            if (contextWrapper != null) {
                version = contextWrapper.getPackageInfo(context.getPackageName(), 0).versionCode;
            }
            return version;
        } catch (Exception e) {
            return 0;
        }
    }

    private void registerWithGcm(final List<WAVoTag> tags, final boolean forceRegistration) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    // register blocks on the network, which is why this runs inside an AsyncTask.
                    String newToken = gcm.register("YOUR_GCM_SENDER_ID");
                    L.i(TAG + "Device registered with GCM, device token=" + newToken);
                    // The token is saved before the server call so that
                    // registerWithPushService(tags, force) can read it back through
                    // getDeviceToken. On IOException nothing is stored and no server registration
                    // follows.
                    setDeviceToken(newToken);

                    registerWithPushService(tags, forceRegistration);
                } catch (IOException ex) {
                    L.e(TAG + "Registering with GCM failed, error message: " + ex.getMessage());
                }

                return null;
            }
        };

        try {
            // get() makes the consumer thread wait until the GCM step and any server call inside
            // it are done before taking the next request. Interruption and execution failures are
            // ignored.
            task.execute().get();
        } catch (InterruptedException | ExecutionException e) {
        }
    }

    private void registerWithPushService(List<WAVoTag> tags, boolean forceRegistration) {
        String token = getDeviceToken();
        // Skips the call when there is no usable token or no tag list.
        if (tags != null && DDUtils.hasContent(token)) {
            registerWithPushService(token, tags, forceRegistration);
        }
    }

    private void registerWithPushService(String deviceTokenString, List<WAVoTag> tags, boolean forceRegistration) {
        registerWithPushService(deviceTokenString, tags, forceRegistration, false);
    }

    private void registerWithPushService(final String deviceTokenString, final List<WAVoTag> tags, final boolean forceRegistration, final boolean silentRegistration) {
        if (deviceTokenString != null && tags != null) {

            // Example: a last registration 23 hours ago gives 82,800,000 ms, under the 86,400,000
            // ms limit, so only a forced request proceeds.
            if (forceRegistration || isRegistrationWithPushServerNeeded()) {
                JSONArray jsonParamTags = new JSONArray();
                for (WAVoTag tag : tags) {
                    // Only subscribed tags are sent; an empty array tells the server that no tags
                    // are subscribed.
                    if (tag.subscribed) {
                        jsonParamTags.put(tag.tagId);
                    }
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token", deviceTokenString);
                    jsonObject.put("carrier", "gcm");
                    jsonObject.put("device_type", "Android");
                    jsonObject.put("os_version", String.valueOf(Build.VERSION.RELEASE));
                    // user_id is included only while a session user exists.
                    if (waController.getSessionUser() != null) {
                        jsonObject.put("user_id", String.valueOf(waController.getSessionUser().userId));
                    }
                    jsonObject.put("tags", jsonParamTags);
                    jsonObject.put("bundle_id", context.getPackageName());
                    jsonObject.put("app_version", DDUtils.getAppVersionName());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                L.v(TAG + "Registering with push server with options [ " + (forceRegistration ? "forced " : "") + (silentRegistration ? "silent " : "") + "]: " + jsonObject.toString());

                AMServiceRequest2 req = new AMServiceRequest2(WASettingsController.sharedInstance(context).stringForKey("push_service_url"), AMServiceRequest2.WARequestMethod.POST);
                req.setJsonBody(jsonObject);
                req.setCopletionBlock(new WAResultBlock2() {
                    @Override
                    public void run() {
                        if (request.statusCode == 200 || request.statusCode == 201) {
                            // successfully registered with push service
                            L.i(TAG + "Successfully registered with push server.");
                            // Silent registrations, used after an app version change, leave the
                            // recorded time untouched so the real registration that follows is not
                            // skipped.
                            if (!silentRegistration) {
                                setLastRegistrationTime(System.currentTimeMillis());
                            }
                        } else {
                            // A failed forced registration resets the time to 0, so the next
                            // non-forced request passes the 24-hour check and retries.
                            if (!silentRegistration && forceRegistration) {
                                resetLastRegistrationTime();
                            }
                        }
                    }
                });
                req.start();
                try {
                    // Waits for the request thread, so server registrations run one after another
                    // on the consumer thread.
                    req.join();
                } catch (InterruptedException e) {
                }
            } else {
                L.i(TAG + "Skipping registration with push server. Last registration not old enough.");
            }

        }
    }

    private void setLastRegistrationTime(long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("PROPERTY_LAST_PUSH_REGISTRATION", value);
        editor.apply();
    }

    private void resetLastRegistrationTime() {
        setLastRegistrationTime(0);
    }

    private boolean isRegistrationWithPushServerNeeded() {
        long lastRegistration = preferences.getLong("PROPERTY_LAST_PUSH_REGISTRATION", 0);

        // 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int. With no stored time the
        // default 0 makes this true.
        return (System.currentTimeMillis() - lastRegistration) > 24 * 3600 * 1000;
    }

    private void setDeviceToken(String token) {
        int appVersion = getAppVersion();
        L.i(TAG + String.format("Storing device token %s on app version %s.", token, appVersion));

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PROPERTY_REG_ID", token);
        // Stores the app version next to the token so that getDeviceToken can detect an app update
        // later.
        editor.putInt("", appVersion);
        editor.apply();
    }

    public void loadAvailableTags() {
        loadAvailableTags(null);
    }

    /**
     * POSTs to /tags/push.json. On status 200 with parseable JSON, the remote tags are merged with
     * local subscription flags and stored, and then onSuccess runs.
     */
    private void loadAvailableTags(final Runnable onSuccess) {
        WAResultBlock2 resultBlock = new WAResultBlock2() {
            @Override
            public void run() {
                if (request.statusCode == 200) {
                    List<WAVoTag> remoteTags = parseTagJson(request.result);
                    if (remoteTags != null) {
                        mergeTags(remoteTags);

                        if(onSuccess != null){
                            onSuccess.run();
                        }
                    }
                }
                // Runs after every completion, successful or not, so the consumer thread can start
                // even when the tag load failed.
                handleRegistrations();
            }
        };

        URL url = DDUtils.createUrlRelativeToApiUrl("/tags/push.json");
        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setCopletionBlock(resultBlock);
        req.start();
    }

    public void loadTagsAndSubscribeTag(final int tagId) {
        // Subscribes the tag in the local list. If it is present, a forced registration with that
        // list is queued at once.
        final List<WAVoTag> tags = getLocalTags();
        final boolean tagFound = subscribeTag(tagId, tags);

        if (tagFound) {
            register(tags);
        } else {
            // tags not loaded yet, load again and subscribe tag after the tags were loaded
            loadAvailableTags(new Runnable() {
                @Override
                public void run() {
                    // Runs only after a successful reload. register is called with the reloaded
                    // list even if the tag is still not in it, and a failed reload drops the
                    // subscription request.
                    List<WAVoTag> loadedTags = getLocalTags();
                    subscribeTag(tagId, loadedTags);
                    WAControllerPush.this.register(loadedTags);
                }
            });
        }
    }

    /**
     * Marks only the first tag with a matching id. Returns false for an empty list or an unknown
     * id.
     */
    private boolean subscribeTag(int tagId, List<WAVoTag> tags) {
        boolean tagFound = false;

        for (WAVoTag tag : tags) {
            if (tag.tagId == tagId) {
                tag.subscribed = true;
                tagFound = true;
                break;
            }
        }

        return tagFound;
    }

    private void mergeTags(List<WAVoTag> remoteTags) {
        if (remoteTags != null) {
            // The merged list replaces the model's tags and triggers an observer notification.
            List<WAVoTag> mergedList = applyUserSubscriptionsToTags(remoteTags);
            storeTags(mergedList);
        }
    }

    private void storeTags(List<WAVoTag> remoteTags) {
        model.setTags(remoteTags);
        notify("WA_OBSERVER_KEY_NOTIFICATIONS");
    }

    /**
     * Returns null only when the text is not valid JSON. A missing "items" array yields an empty
     * list, which mergeTags then stores in place of the current tags.
     */
    private List<WAVoTag> parseTagJson(String availableTagsAsJson) {
        JSONObject jsonResult;

        try {
            jsonResult = new JSONObject(availableTagsAsJson);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        List<WAVoTag> tags = new ArrayList<>();
        JSONArray items = jsonResult.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not JSON objects are skipped; the nested "Tag" object is passed
                // to jsonToVo even when absent.
                if (item != null) {
                    WAVoTag voTag = WAVoTag.jsonToVo(item.optJSONObject("Tag"));
                    tags.add(voTag);
                }
            }
        }

        return tags;
    }

    /**
     * Copies each local subscribed flag onto the remote tag with the same id, mutating and
     * returning the given list. Remote tags with no local match keep the flag jsonToVo gave them,
     * and with duplicate local ids the last match wins.
     */
    private List<WAVoTag> applyUserSubscriptionsToTags(List<WAVoTag> tags) {
        List<WAVoTag> subscribedTags = getLocalTags();

        for (WAVoTag voTag : tags) {
            for (WAVoTag subscribedTag : subscribedTags) {
                if (subscribedTag.tagId == voTag.tagId) {
                    voTag.subscribed = subscribedTag.subscribed;
                }
            }
        }

        return tags;
    }

    public List<WAVoTag> getLocalTags() {
        // Returns a new ArrayList on each call, so callers can add or remove entries without
        // changing the model's array.
        return new ArrayList<>(Arrays.asList(model.getTags()));
    }

    public WAVoTag[] getLocalTagsAsArray() {
        return model.getTags();
    }

    private void notify(final Object data) {
        // setChanged is needed because Observable.notifyObservers does nothing unless the changed
        // flag is set. Posting to the UI thread lets observers update views directly.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(data);
            }
        };
        DDUtils.runOnUiThread(runnable);
    }

    public boolean isTagSubscribed(int tagId) {
        // Uses the first tag with the id. Unknown ids report false.
        for (WAVoTag tag : getLocalTags()) {
            if (tag.tagId == tagId) {
                return tag.subscribed;
            }
        }

        return false;
    }

    /**
     * One queued request. A null tags field means "use the model's tags when processed".
     */
    private class WAPushRegistration implements Comparable<WAPushRegistration> {

        public boolean forceRegistration;
        public List<WAVoTag> tags;

        public WAPushRegistration(boolean forceRegistration, List<WAVoTag> tags){
            this.forceRegistration = forceRegistration;
            this.tags = tags;
        }

        @Override
        public int compareTo(@NonNull WAPushRegistration another) {
            // false sorts before true, so in the min-ordered queue a pending registerIfNecessary
            // request is taken before a pending forced one.
            return forceRegistration == another.forceRegistration ? 0 : forceRegistration ? 1 : -1;
        }
    }
}
