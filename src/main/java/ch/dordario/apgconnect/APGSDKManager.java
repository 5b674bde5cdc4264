/*
 * Starts the SDK once per process and then serves its static entry points. setup builds the single
 * instance, which starts a dedicated handler thread and registers the component managers that
 * share its looper. Initialization, lifecycle signals from the activity tracker and permission
 * changes are fanned out to every registered manager by posting to that looper, so all callbacks
 * run on one thread in posting order. The static getters and sendEvent go through getInstance,
 * which throws until setup has run.
 */
package ch.dordario.apgconnect;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ch.dordario.apgconnect.ad.KeywordSync;
import ch.dordario.apgconnect.beacons.BeaconScannerFactory;
import ch.dordario.apgconnect.events.EventKind;
import ch.dordario.apgconnect.location.LocationProvider;
import ch.dordario.apgconnect.networking.AdInfo;
import ch.dordario.apgconnect.networking.LocationMessage;
import ch.dordario.apgconnect.storage.UserIdStore;
import ch.dordario.apgconnect.util.SdkLog;

import java.util.ArrayList;
import java.util.List;

public class APGSDKManager {

    public interface IAdvertisingIdentifierCallback {
        void onAdvertisingIdentifierReceived(String aid);
    }

    /**
     * Static so getAPIToken works without the instance; set by the constructor, so it holds the
     * token of the first successful setup.
     */
    private static String sAPIToken;
    /**
     * Registration order is the order in which every callback reaches the managers; the session
     * manager is always first.
     */
    private final List<ComponentManager> mManagers = new ArrayList<>();
    private SessionManager mSessionManager ;
    private static APGSDKManager instance = null;
    private UserIdStore mUserIdStore;
    private final Looper mLooper;

    private APGSDKManager(Application application, String apiToken) {
        APGSDKManager.sAPIToken = apiToken;

        Context context = application.getApplicationContext();
        HandlerThread handlerThread = new HandlerThread("APGconnect Thread");
        handlerThread.start();
        mLooper = handlerThread.getLooper();

        mSessionManager = new SessionManager(context, mLooper);
        registerManager(mSessionManager);

        // Beacon scanning is registered only on API level 18 and above, so older devices have one
        // manager fewer.
        if (Build.VERSION.SDK_INT > 17)
            registerManager(BeaconScannerFactory.createScanner(context, mLooper));

        registerManager(new LocationProvider(context, mLooper));
        registerManager(new KeywordSync(context, mLooper));

        SdkLog.debug(SdkLog.LogCategory.SYSTEM, "Initialize");
        // Posted rather than called directly, so onInitialize runs on the SDK thread and is queued
        // ahead of any later foreground or background callback.
        runOnManagers(new APGSDKManager.ManagerAction() {
            @Override
            public void applyToManager(ComponentManager manager) {
                manager.onInitialize();
            }
        });

        // Registered after the initialize post, so any lifecycle change it reports is queued
        // behind onInitialize.
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(this);
        application.registerActivityLifecycleCallbacks(tracker);

        if(tracker.isInForeground()) {
            runOnManagers(new APGSDKManager.ManagerAction() {
                @Override
                public void applyToManager(ComponentManager manager) {
                    manager.onForeground();
                }
            });
        }
    }

    public static String getAPIToken() {
        return APGSDKManager.sAPIToken;
    }

    /**
     * invalidSetupException always throws, so the return is reached only after setup.
     */
    private static APGSDKManager getInstance() {
        if (instance == null)
            invalidSetupException();
        return instance;
    }

    public static String getSessionID() {
        return getInstance().mSessionManager.getSessionId();
    }

    public static String getUserID(Context context) {
        return getInstance().getUserIDStore(context).getUserId();
    }

    /**
     * Needs no setup, since it never touches the instance; the callback receives AdInfo's result
     * as is.
     */
    public static void getAdvertisingIdentifier(final Context context, final IAdvertisingIdentifierCallback callback) {
        // Advertising identifier is retrieved on a background thread, the result is delivered on the main thread
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return new AdInfo(context).getAdId();
            }

            @Override
            protected void onPostExecute(String aid) {
                callback.onAdvertisingIdentifierReceived(aid);
            }
        }.execute();
    }

    public static void notifyPermissionChange() {
        getInstance().onPermissionChanged();
    }

    /**
     * Synchronized so concurrent calls create at most one instance. A null or empty token throws
     * even after setup because that check comes first; a second valid call is ignored and keeps
     * the first token and application.
     */
    public static synchronized void setup(String apiToken, Application application) {
        if ((apiToken == null) || (apiToken.isEmpty())) {
            invalidSetupException();
        }

        // Abort if already set up
        if (instance != null)
            return;

        instance = new APGSDKManager(application, apiToken);
    }

    public static void sendEvent(EventKind eventType, LocationMessage payload) {
        getInstance().mSessionManager.sendEvent(eventType, payload);
    }

    void onEnterBackground() {
        SdkLog.debug(SdkLog.LogCategory.SYSTEM, "Enter Background");
        runOnManagers(new APGSDKManager.ManagerAction() {
            @Override
            public void applyToManager(ComponentManager manager) {
                manager.onBackground();
            }
        });
    }

    void onEnterForeground() {
        SdkLog.debug(SdkLog.LogCategory.SYSTEM, "Enter Foreground");
        runOnManagers(new APGSDKManager.ManagerAction() {
            @Override
            public void applyToManager(ComponentManager manager) {
                manager.onForeground();
            }
        });
    }

    /**
     * Logs before throwing so the error also appears in the SDK log; callers rely on it never
     * returning normally.
     */
    private static void invalidSetupException() {
        String errorMessage = "You need to setup the APGSDKManager first!";
        SdkLog.error(SdkLog.LogCategory.SYSTEM, errorMessage);
        throw new RuntimeException(errorMessage);
    }

    /**
     * Lazily created from the first caller's context; contexts passed later are ignored. It runs
     * on the caller's thread, not the SDK thread.
     */
    private UserIdStore getUserIDStore(Context context) {
        if (mUserIdStore == null)
            mUserIdStore = new UserIdStore(context);
        return mUserIdStore;
    }

    private void onPermissionChanged() {
        runOnManagers(new APGSDKManager.ManagerAction() {
            @Override
            public void applyToManager(ComponentManager manager) {
                manager.onPermissionChanged();
            }
        });
    }

    private List<ComponentManager> getManagers() {
        return this.mManagers;
    }

    interface ManagerAction {
        void applyToManager(ComponentManager manager);
    }

    /**
     * Each call posts one message to the SDK looper, so actions run one after another in call
     * order, each over all managers. Managers are only added in the constructor, before the first
     * post, so the loop always sees the complete list.
     */
    private void runOnManagers(final ManagerAction runnable) {
        new Handler(mLooper).post(new Runnable() {
            @Override
            public void run() {
                for (ComponentManager m : getManagers()) {
                    runnable.applyToManager(m);
                }
            }
        });
    }

    private void registerManager(ComponentManager m) {
        getManagers().add(m);
    }
}
