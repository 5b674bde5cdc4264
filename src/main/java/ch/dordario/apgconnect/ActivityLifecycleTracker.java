package ch.dordario.apgconnect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Derives app foreground/background state from activity callbacks. The no-argument Handler binds
 * to the constructing thread, so setup must run on a thread with a Looper.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private APGSDKManager manager;
    private boolean inForeground;
    private Activity currentActivity;
    private Handler handler = new Handler();
    private Runnable pendingBackgroundCheck;

    public ActivityLifecycleTracker(APGSDKManager manager) {
        this.manager = manager;
    }

    public boolean isInForeground() {
        return this.inForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;

        // A new activity starting within the delay cancels the background check from the previous
        // pause, so switching activities is not treated as backgrounding.
        if(this.pendingBackgroundCheck != null)
            this.handler.removeCallbacks(this.pendingBackgroundCheck);

        if(!inForeground && activity != null) {
            // Restarts caused by configuration changes, such as rotation, do not count as entering
            // the foreground.
            final boolean wasChangingConfigurations = activity.isChangingConfigurations();
            if(!wasChangingConfigurations) {
                this.inForeground = true;
                this.manager.onEnterForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An activity under a closed dialog or transparent one resumes without a start. It counts
        // as started, also when its pause already moved the app to the background.
        onActivityStarted(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        final boolean wasChangingConfigurations = activity.isChangingConfigurations();
        if(!wasChangingConfigurations) {
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);

            // Only the latest pending check is remembered. A second pause replaces the reference.
            this.handler.postDelayed(this.pendingBackgroundCheck = new Runnable() {
                @Override
                public void run() {
                    // The weak reference lets the delayed task avoid holding the activity. If it
                    // was collected, the check does nothing.
                    ActivityLifecycleTracker.this.leaveForegroundIfNeeded(activityRef.get());
                }
            }, 2000); // wait 2 seconds, then check if it's background. An activity starting or resuming in the meantime cancels the check
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(this.pendingBackgroundCheck != null)
            this.handler.removeCallbacks(this.pendingBackgroundCheck);

        // A stop checks immediately instead of waiting for the delayed check.
        this.leaveForegroundIfNeeded(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void leaveForegroundIfNeeded(Activity activity) {
        // Only the most recently started or resumed activity can move the app to the background. A
        // late stop of an earlier activity is ignored.
        if(!inForeground || activity == null || activity != this.currentActivity)
            return;

        final boolean wasChangingConfigurations = activity.isChangingConfigurations();
        if (!wasChangingConfigurations) {
            this.inForeground = false;
            this.manager.onEnterBackground();
        }
    }
}
