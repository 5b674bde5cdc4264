/*
 * Decides when to offer a push-subscription dialog for one tag, with state kept in
 * SharedPreferences under keys that include the tag id. appLaunchedEvent must be called on each
 * launch to raise the launch counter. showAdIfNecessary shows the dialog once the counter reaches
 * the required count, the tag is not subscribed and the dialog has not been marked as shown. The
 * buttons then subscribe the tag, restart the waiting period, or leave the dialog marked as shown
 * for good.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import ch.garnefen.watson.L;
import ch.garnefen.watson.controller.WAControllerPush;

public class WAPushMarketing {

    /**
     * The tag offered in the dialog; it also makes the preference keys unique, so instances for
     * different tags keep separate counters.
     */
    private int _tagId;
    private WAControllerPush _pushController;
    private int launchesRequiredToShowAd;
    private SharedPreferences preferences;
    /**
     * Translation key for the dialog message, passed to Translate.translate when the dialog is
     * built.
     */
    private String messageKey;

    /**
     * Property key for number of launches of the app.
     */
    private static final String WA_PROPERTY_PUSH_MARKETING_APP_LAUNCHES = "WA_PROPERTY_PUSH_MARKETING_APP_LAUNCHES";

    /**
     * Property key for set to true if the marketing ad has been shown.
     */
    private static final String WA_PROPERTY_PUSH_MARKETING_AD_SHOWN = "WA_PROPERTY_PUSH_MARKETING_AD_SHOWN";

    public WAPushMarketing(int tagId, WAControllerPush pushController, SharedPreferences preferences,
                           int launchesRequired, String messageKey) {
        _tagId = tagId;
        _pushController = pushController;
        this.preferences = preferences;
        launchesRequiredToShowAd = launchesRequired;
        this.messageKey = messageKey;
    }

    public void appLaunchedEvent() {
        L.i("[PUSH] App launched event for push marketing.");
        incrementAppLaunchCounter();
    }

    private void incrementAppLaunchCounter() {
        // A missing counter reads as 0, so the first launch stores 1.
        int appLaunches = getAppLaunchCounter() + 1;
        setAppLauncherCount(appLaunches);
    }

    private void setAppLauncherCount(int appLaunches) {
        this.preferences.edit().putInt(appLaunchKey(), appLaunches).apply();
    }


    private String appLaunchKey() {
        // Gives one key per tag: for tag id 7 this is "WA_PROPERTY_PUSH_MARKETING_APP_LAUNCHES-7".
        return String.format("%s-%d", WA_PROPERTY_PUSH_MARKETING_APP_LAUNCHES, _tagId);
    }

    private int getAppLaunchCounter() {
        return this.preferences.getInt(appLaunchKey(), 0);
    }


    public void showAdIfNecessary(final Activity activity) {
        // Without a push controller the subscription state can't be read, so nothing is shown and
        // the preferences are left unchanged.
        if (_pushController == null) {
            L.i("[PUSH] Aborting push marketing. Push controller not initialized.");
            return;
        }

        // The test is inclusive: with 5 launches required, a counter of 5 is enough.
        boolean hasExceededWaitingPeriod = getAppLaunchCounter() >= launchesRequiredToShowAd;
        boolean hasNotSubscribedTag = ! _pushController.isTagSubscribed(_tagId);
        boolean hasNeverSeenDialog = !this.preferences.getBoolean(getAdShownKey(), false);

        // Debugging
        L.d("[PUSH] Ad for tag %d:\n%s waiting period exceeded [%d / %d]\n%s tag already subscribed\n%s has seen dialog",
                _tagId,
                hasExceededWaitingPeriod  ? "[x]" : "[ ]",
                getAppLaunchCounter(),
                launchesRequiredToShowAd,
                !hasNotSubscribedTag      ? "[x]" : "[ ]",
                !hasNeverSeenDialog       ? "[x]" : "[ ]"
                );

        // All three conditions must hold. A subscribed tag or an earlier showing blocks the dialog
        // whatever the launch count.
        if(hasExceededWaitingPeriod && hasNotSubscribedTag && hasNeverSeenDialog) {


            // Save that the ad was shown
            this.preferences.edit().putBoolean(getAdShownKey(), true).apply();

            // Show ad
            DDUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Translate.translate("alert_title"));
                    builder.setMessage(Translate.translate(messageKey));
                    // Back and outside taps can't dismiss the dialog, so one of the three buttons
                    // decides what happens next.
                    builder.setCancelable(false);
                    builder.setPositiveButton(Translate.translate("push_ad_yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            _pushController.loadTagsAndSubscribeTag(_tagId);
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(Translate.translate("push_ad_later"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "Later" sets the counter to 0 and clears the shown flag, so the
                            // dialog comes back after the required number of further launches.
                            setAppLauncherCount(0);
                            preferences.edit().putBoolean(getAdShownKey(), false).apply();

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(Translate.translate("push_ad_no"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "No" leaves the shown flag set, so this tag's dialog is not shown
                            // again.
                            dialog.cancel();
                        }
                    });
                    // If the dialog can't be created or shown, the error is printed and swallowed,
                    // and the shown flag stays set.
                    try {
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private String getAdShownKey() {
        return String.format("%s-%d", WA_PROPERTY_PUSH_MARKETING_AD_SHOWN, _tagId);
    }




}
