/*
 * Decides whether to prompt the user to update the app, using values kept in SharedPreferences.
 * storeReleaseInfo records the released version code and date taken from a JSON payload. When that
 * code is newer than the stored one, it also clears the shown flag and the launch counter.
 * needToDisplayUpdateAlert and showUpdateAlertIfNecessary show a store-link dialog only when three
 * things hold: the released code exceeds the running one, the release is over fourteen days old,
 * and the dialog is not counted as seen. appLaunchedEvent counts launches after a showing, so the
 * dialog can return after three launches, while hasVersionChangedSinceLastStart separately tracks
 * the version name between starts.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ch.garnefen.watson.L;
import ch.garnefen.watson.views.front.WAViewControllerFront;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class WAVersionStartupCheck {

    private static String TAG = "UPDATE ALERT: ";

    /**
     * Preference keys shared by the static and instance methods; renaming one makes the values
     * already stored on devices unreachable.
     */
    private static String WA_LAST_STARTED_VERSION = "WA_LAST_STARTED_VERSION";
    private static String WA_RELEASED_VERSION_CODE = "WA_RELEASED_VERSION_CODE";
    private static String WA_RELEASED_DATE = "WA_RELEASED_DATE";
    private static String WA_RELEASED_DIALOG_SHOWN = "WA_RELEASED_DIALOG_SHOWN";
    private static String WA_RELEASED_DIALOG_TIME_WAITED = "WA_RELEASED_DIALOG_TIME_WAITED";
    /**
     * Number of counted launches after a showing during which the dialog still counts as seen; see
     * hasUserSeenDialog.
     */
    private static int WA_RELEASED_DIALOG_WAITING_TIME = 3;

    private Activity activity;
    private SharedPreferences preferences;

    public WAVersionStartupCheck(SharedPreferences preferences, Activity activity) {
        this.preferences = preferences;
        this.activity = activity;
    }

    /**
     * Reads the activity's own preferences from app, not the injected ones, and writes the current
     * version name before comparing, so a second call in the same version returns false. On first
     * run the default "none" is compared, so it returns true unless the version name is itself
     * "none".
     */
    public static boolean hasVersionChangedSinceLastStart(WAViewControllerFront app) {

        SharedPreferences prefs = app.getPreferences(0);

        String currentVersion = app.getVersionName();
        String lastStartedVersion = prefs.getString(WA_LAST_STARTED_VERSION, "none");

        // Set current version as last started version for next call to run through
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(WA_LAST_STARTED_VERSION, currentVersion);
        editor.apply();

        return !currentVersion.equals(lastStartedVersion);
    }

    public void storeReleaseInfo(JSONObject releasedInformation)
    {
        if(releasedInformation == null)
        {
            return;
        }

        JSONObject androidInformation = releasedInformation.optJSONObject("android");

        if(androidInformation == null)
        {
            return;
        }

        // optInt yields 0 when "version" is absent, and a stored 0 is treated as no release known
        // yet.
        int releasedVersionCode = androidInformation.optInt("version");
        Date releasedDate = null;

        try
        {
            // optString returns an empty string for a missing key, which makes parse throw, so a
            // release without a date is dropped by the null check below.
            String releaseDateRaw = androidInformation.optString("released");
            releasedDate = new SimpleDateFormat("yyyy-MM-dd").parse(releaseDateRaw);
        }
        catch (ParseException e)
        {
            L.i(TAG + "Failed to parse released date. Ignoring release information.");
            e.printStackTrace();
        }

        if(releasedDate == null)
        {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        // Got newer release information?
        if(isReleaseInfoNewerThanLocal(releasedVersionCode))
        {
            editor.putBoolean(WA_RELEASED_DIALOG_SHOWN, false);
            // This commits through its own editor right away, separately from the editor applied
            // below.
            resetDialogWaitedTimer();
        }

        // Store current release info and overwrite with newer information if applicable
        editor.putInt(WA_RELEASED_VERSION_CODE, releasedVersionCode);
        // Stored in the default locale's SimpleDateFormat pattern, which hasUpdateTimePassed
        // parses with the same no-argument constructor; changing only one of the two patterns
        // makes stored dates unreadable.
        String releasedDateString = new SimpleDateFormat().format(releasedDate);
        editor.putString(WA_RELEASED_DATE, releasedDateString);
        editor.apply();
    }

    private void resetDialogWaitedTimer()
    {
        preferences.edit().putInt(WA_RELEASED_DIALOG_TIME_WAITED, 0).apply();
    }

    private boolean isReleaseInfoNewerThanRunningVersion(int releasedVersionCode)
    {
        return (getCurrentVersionCode() < releasedVersionCode);
    }

    /**
     * A stored 0 means nothing has been stored yet, so any incoming code counts as newer.
     */
    private boolean isReleaseInfoNewerThanLocal(int releasedVersionCode)
    {
        int localReleasedVersionCode = preferences.getInt(WA_RELEASED_VERSION_CODE, 0);
        return localReleasedVersionCode == 0 || localReleasedVersionCode < releasedVersionCode;
    }

    private int getCurrentVersionCode()
    {
        return DDUtils.getWAVersionCode(activity);
    }

    /**
     * All three conditions must hold; they are evaluated in order and stop at the first false one.
     */
    public boolean needToDisplayUpdateAlert() {
        return isReleaseInfoNewerThanRunningVersion(getReleasedVersionCode())
                && WAVersionStartupCheck.hasUpdateTimePassed(preferences)
                && !hasUserSeenDialog();
    }

    private int getReleasedVersionCode()
    {
        return preferences.getInt(WA_RELEASED_VERSION_CODE, 0);
    }

    /**
     * Returns false whenever no date is stored or it cannot be parsed, so a missing release date
     * never triggers the alert.
     */
    private static boolean hasUpdateTimePassed(SharedPreferences preferences) {
        Date releasedVersionDate = null;
        try {
            String releaseDateString = preferences.getString(WA_RELEASED_DATE, "");
            releasedVersionDate = new SimpleDateFormat().parse(releaseDateString);
        } catch (ParseException e) {
            L.e(TAG + "Could not parse release date from preferences.");
            e.printStackTrace();
        }

        // Update timer not reached if parsing fails instantly
        if(releasedVersionDate == null)
            return false;

        Date currentDate = new Date();
        long timePassed = currentDate.getTime() - releasedVersionDate.getTime();
        // Fourteen days in milliseconds, 1000*60*60*24*14 = 1,209,600,000, matching the
        // millisecond difference computed above.
        long updateTimeInSeconds = 1000L*60L*60L*24L*14L;
        return timePassed > updateTimeInSeconds;
    }

    /**
     * Marks the dialog as shown and zeroes the launch counter before building it, so later checks
     * treat it as seen until three launches are counted.
     */
    public void showUpdateAlertIfNecessary() {
        if(needToDisplayUpdateAlert()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(WA_RELEASED_DIALOG_SHOWN, true);
            editor.apply();
            resetDialogWaitedTimer();
            makeAlert(activity);
        }
    }

    /**
     * Posts dialog creation to the UI thread so it can be called from any thread; nothing is shown
     * if the activity is null or already finishing.
     */
    public static void makeAlert(final Activity activity) {
        final String title = Translate.translate("update_alert_title");
        final String message = Translate.translate("update_alert_message");

        if(activity == null || activity.isFinishing()) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store address taken from the translations with whichever app
                        // handles a view intent for it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Translate.translate("playstore_url")));
                        activity.startActivity(browserIntent);
                    }
                };

                // create alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(Translate.translate("update_alert_ok"), okListener);
                builder.setNegativeButton(Translate.translate("cancel"), cancelListener);
                // Showing can fail if the activity's window is gone by the time the runnable runs;
                // the exception is only printed.
                try {
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch( Exception e ){
                    e.printStackTrace();
                }
            }
        };

        activity.runOnUiThread(runnable);
    }

    /**
     * Seen means shown and fewer than three launches counted since. Example: after a showing,
     * launches raise the counter to 1, 2, 3; at 3 this returns false and the alert may appear
     * again.
     */
    private boolean hasUserSeenDialog()
    {
        return preferences.getBoolean(WA_RELEASED_DIALOG_SHOWN, false)
                && preferences.getInt(WA_RELEASED_DIALOG_TIME_WAITED, 0) < WA_RELEASED_DIALOG_WAITING_TIME;
    }

    /**
     * Increments the counter only while the shown flag is set, so launches before any showing are
     * not counted. It reads the DDUtils preferences, which must be the same store passed to the
     * constructor for the count to affect hasUserSeenDialog.
     */
    public static void appLaunchedEvent(Activity activity)
    {
        logDebugInfo(activity);
        SharedPreferences preferences = DDUtils.getSharedPreferences(activity);
        if(preferences.getBoolean(WA_RELEASED_DIALOG_SHOWN, false))
        {
            int waitedTimer = preferences.getInt(WA_RELEASED_DIALOG_TIME_WAITED, 0);
            preferences.edit().putInt(WA_RELEASED_DIALOG_TIME_WAITED, waitedTimer + 1).apply();
        }
    }

    /**
     * Logs each condition used by needToDisplayUpdateAlert; the waiting-period check itself logs
     * an error when no date is stored.
     */
    private static void logDebugInfo(Activity activity)
    {
        SharedPreferences preferences = DDUtils.getSharedPreferences(activity);
        L.d("[VersionStartupCheck] Debug info");
        L.d("\t[%d] current version code", DDUtils.getWAVersionCode(activity));
        L.d("\t[%d] released version code", preferences.getInt(WA_RELEASED_VERSION_CODE, 0));
        L.d("\t[%s] waiting period exceeded", hasUpdateTimePassed(DDUtils.getSharedPreferences(activity))?"x":" ");
        L.d("\t[%s] dialog shown", preferences.getBoolean(WA_RELEASED_DIALOG_SHOWN, false)?"x":" ");
        L.d("\t[%d] dialog waited timer", preferences.getInt(WA_RELEASED_DIALOG_TIME_WAITED, 0));
    }
}
