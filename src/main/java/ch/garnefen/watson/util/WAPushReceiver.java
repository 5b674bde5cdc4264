/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread. Only regular
 * GCM messages with extras are processed. The message JSON is turned into a WAVoPushNotification.
 * If an activity is current, the controller handles it; otherwise a system notification is posted
 * that opens the matching screen when tapped. The finally block releases the wake lock for every
 * intent, including early returns and failures.
 */
package ch.garnefen.watson.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoPushNotification;
import ch.garnefen.watson.views.front.WAViewControllerFrontPush;
import ch.garnefen.watson.views.inAppBrowser.WAViewControllerInAppBrowserPush;
import ch.garnefen.watson.views.story.WAViewControllerStoryPush;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class WAPushReceiver extends IntentService {
    public WAPushReceiver() {
        // Names the worker thread used by the IntentService.
        super("GcmIntentService");
    }

    /**
     * Extra keys put on the intent that a tapped notification starts: a flag for whether the
     * screen was opened by a push, and the raw notification JSON.
     */
    public static final String INDUCED_BY_PUSH = "INDUCED_BY_PUSH";
    public static final String PUSH_MESSAGE = "PUSH_MESSAGE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Intents with no extras carry no message, so they return at once; the finally block
            // still releases the wake lock.
            if (extras == null || extras.isEmpty()) {
                return;
            }

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Message not handled, just return.
                return;
            }

            String message = extras.getString("message");
            L.i("PUSH: Received push message: " + message);

            try {
                JSONObject jsonObject = new JSONObject(message);
                // A null result means the JSON did not form a usable notification, and this is
                // only logged.
                WAVoPushNotification voPushNotification = WAVoPushNotification.jsonToVo(jsonObject);

                if (voPushNotification != null) {
                    // If app is open, we delegate handling the push message
                    if (isAppOpen()) {
                        WAController controller = WAController.getSharedInstance(this);
                        controller.handleNotificationWhenAppIsOpen(voPushNotification);
                    }
                    // If app is not open, we process the push and show a notification
                    else {
                        displayInNotificationList(voPushNotification);
                    }
                }
                else {
                    L.e("PUSH: Could not parse push message. Aborting.");
                }
            }
            catch (Exception e) {
                L.e("PUSH: Exception occurred when push message was received.");
                e.printStackTrace();
            }
        }
        finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private boolean isAppOpen() {
        // Decided only by whether a current activity is recorded; nothing else is checked.
        return WAController.get_CurrentActivity() != null;
    }

    private void displayInNotificationList(WAVoPushNotification voPushNotification) {
        L.i("PUSH: Push received when app was in background. Posting to notification list.");
        Intent notifyIntent = null;

        // The push type chooses the target screen and its extras. An UNDEFINED type, or any type
        // not listed here, falls back to the front screen below.
        if (voPushNotification.type != WAVoPushNotification.PushType.UNDEFINED) {
            if (voPushNotification.type == WAVoPushNotification.PushType.FRONT) {
                notifyIntent = new Intent(this, WAViewControllerFrontPush.class);
            } else if (voPushNotification.type == WAVoPushNotification.PushType.STORY) {
                // Story pushes carry the story id as text in value, so a non-numeric value throws
                // here.
                int storyId = Integer.valueOf(voPushNotification.value);
                notifyIntent = new Intent(this, WAViewControllerStoryPush.class);
                notifyIntent.putExtra("STORY_ID", storyId);
                notifyIntent.putExtra("STORY_UTM_SOURCE", "push");
            } else if (voPushNotification.type == WAVoPushNotification.PushType.TAGFRONT) {
                String tagName = voPushNotification.value;
                notifyIntent = new Intent(this, WAViewControllerFrontPush.class);
                notifyIntent.putExtra("SYNC_TAG_BY_NAME", tagName);
            } else if (voPushNotification.type == WAVoPushNotification.PushType.URL) {
                String urlString = voPushNotification.value;
                notifyIntent = new Intent(this, WAViewControllerInAppBrowserPush.class);
                notifyIntent.putExtra("URL_KEY", urlString);
            }
        }

        if (notifyIntent == null) {
            notifyIntent = new Intent(this, WAViewControllerFrontPush.class);
        }

        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK makes the target
        // screen start in a fresh task.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifyIntent.putExtra(INDUCED_BY_PUSH, true);
        notifyIntent.putExtra(PUSH_MESSAGE, voPushNotification.jsonNotification.toString());
        // The notification id is used as the request code, so pushes with different ids keep
        // separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras when the same id comes
        // again.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                voPushNotification.id,
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // From Lollipop on, the small icon is icon_w; older versions use the launcher icon.
        int contentIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_w : R.drawable.ic_launcher;

        int icon = R.drawable.ic_launcher;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(contentIcon);

        // Any non-empty sound value gives the default notification sound and vibration: 0 ms
        // delay, 500 ms on, 250 ms off, 500 ms on.
        if (!voPushNotification.sound.isEmpty()) {
            mBuilder = mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setVibrate(new long[]{0, 500, 250, 500});
        }

        mBuilder.setContentText(voPushNotification.message);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        // Custom content
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setImageViewResource(R.id.image, icon);
        contentView.setTextViewText(R.id.text, voPushNotification.message);
        // The notification body is a custom layout that shows the launcher icon and the message.
        mBuilder.setContent(contentView);

        Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the push id replaces an earlier notification with the same id instead of
        // adding a second one.
        notificationManager.notify(voPushNotification.id, notification);
    }

    public static void removeAllFromNotificationList(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels every notification this app has posted, not only the ones that came from
            // pushes.
            notificationManager.cancelAll();
        }
    }
}
