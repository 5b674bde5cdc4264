/*
 * Decides when to ask the user to rate the app by counting app starts per version in
 * SharedPreferences. init must run first. didStartApp counts at most one start per six-hour window
 * and raises shouldShowAlert once the count reaches the threshold. didEnterFront then shows a
 * dialog whose buttons either stop further prompts for the current version or reset the counter.
 */
package ch.garnefen.watson.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ch.garnefen.watson.controller.WAController;

public class AppRater {

    /**
     * Preference keys; DID_ALREADY_VOTE is a prefix that is completed with the app version.
     */
    public static String APP_RATER="watson_app_rater";
    public static String TIMESTAMP="watson_app_rater_timestamp";

    public static String DID_ALREADY_VOTE = "did_vote_for_watson_";

    private SharedPreferences preferences;
    private String packageName;
    public Boolean shouldShowAlert = false;
    /**
     * -1 means init was not called, and didStartApp then counts nothing.
     */
    private int threshold = -1;
    private WAController controller;
    /**
     * Key of the start counter, one per version number passed to init.
     */
    private String appVersion;

    public void init(WAController controller, SharedPreferences preferences, String packageName, int threshold, int appVersion)
    {
        this.packageName = packageName;
        this.threshold = threshold;
        this.preferences = preferences;
        this.controller = controller;
        this.appVersion = "WATSON_APP_STARTS_VERSION_"+appVersion;
    }

    /**
     * Seconds since the epoch, stored as an int; -1 when no start has been recorded.
     */
    public int getLastInitTimestamp() {
        return this.preferences.getInt(TIMESTAMP, -1);
    }

    public void saveLastInitTimestamp(int timestamp) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(TIMESTAMP, timestamp);
        editor.apply();
    }

    public void didStartApp()
    {
        // A start within 6 hours (21,600 s) of the last recorded one is not counted. The
        // timestamp is saved before the vote check, so the window moves even after voting.
        int time = (int) (System.currentTimeMillis() / 1000);
        int timestamp = getLastInitTimestamp();
        if (timestamp > -1) {
            int expiryTime = timestamp + (60 * 60 * 6); //6 hours
            if (expiryTime >= time) {
                return;
            }
        }
        saveLastInitTimestamp(time);
        // All guards must pass before counting, so a user who already voted for this version is
        // never counted again.
        if(packageName != null && threshold != -1 && preferences != null && appVersion != null && !didAlreadyVote())
        {
            int count = getCountForVersion(appVersion);
            count++;
            // Example: with threshold 5 and 4 stored starts, the count becomes 5 here and sets the
            // flag. The count keeps rising past the threshold, so later counted starts set the
            // flag again until the user votes or chooses later.
            if(count >= threshold)
            {
                shouldShowAlert = true;
            }

            saveCountForVersion(count, appVersion);
        }
    }

    private void saveCountForVersion(int count, String version)
    {
        if(version != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(version, count);
            editor.apply();
        }
    }

    private int getCountForVersion(String version)
    {
        return preferences.getInt(version, 0);
    }

    /**
     * Uses DDUtils.getAppVersion, not the version given to init, so the vote flag and the counter
     * can be keyed differently.
     */
    private Boolean didAlreadyVote()
    {
        return preferences.getBoolean(DID_ALREADY_VOTE+DDUtils.getAppVersion(), false);
    }

    public void stopVoting()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DID_ALREADY_VOTE+DDUtils.getAppVersion(), true);
        editor.apply();
    }

    public void didEnterFront(Context context)
    {
        // The flag is cleared before the dialog is shown, so one raised flag yields one dialog.
        if(shouldShowAlert)
        {
            shouldShowAlert = false;
            showVotingAlert(context);
        }
    }

    private void showVotingAlert(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Translate.translate("vote_title"));
        builder.setMessage(Translate.translate("vote_message"));
        // Cancelling changes no preference, so the count stays at or above the threshold.
        builder.setCancelable(true);
        builder.setPositiveButton(Translate.translate("vote_button_yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopVoting();
                try
                {
                    // Tries the Play Store app URI first and falls back to the web page. If both
                    // fail, nothing is shown.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName) );
                    WAController.get_CurrentActivity().startActivity(marketIntent);
                } catch(ActivityNotFoundException e) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                        WAController.get_CurrentActivity().startActivity(browserIntent);
                    }catch(Exception ex) {
                    }
                }
            }
        });
        builder.setNegativeButton(Translate.translate("vote_button_no"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopVoting();
            }
        });
        builder.setNeutralButton(Translate.translate("vote_button_later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resetting to 0 means a full threshold of further counted starts must pass before
                // the next prompt.
                saveCountForVersion(0, appVersion);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
