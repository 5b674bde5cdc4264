package com.velrolia.android.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.webkit.JavascriptInterface;

import com.velrolia.android.sdk.creativeProperties.ExpandProperties;
import com.velrolia.android.sdk.creativeProperties.OrientationProperties;
import com.velrolia.android.sdk.creativeProperties.ResizeProperties;
import com.velrolia.android.sdk.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class JavaScriptBridge is the interface between the javascript and
 * the native sdk.
 */
public class JavaScriptBridge {


    private Handler handler ;
    private Context context;

    static final public String DATA_SERVICE_NAME = "SERVICE_NAME";
    static final public String DATA_ENABLED = "ENABLED";

    static final public String  EVENT_NAME    = "eventName";
    static final public String  EVENT_PAYLOAD = "eventPayload";

    /**
     * Instantiates a new java script bridge.
     *
     * @param context the context
     * @param h handler to send messages to UI-thread
     */
    public JavaScriptBridge (Context context, Handler h) {
        this.handler = h;
        this.context = context;
    }

    /**
     * Listen for the location changes.
     *
     * @param serviceName contains the service name
     * @param enabled if true the listener will be enabled for location changes, false disables it
     */
    @JavascriptInterface
    public void service(String serviceName, boolean enabled) {

        Message msg = handler.obtainMessage(AditionView.MESSAGE_SERVICE);

        // Create a bundle with the data
        Bundle bundle = new Bundle();

        // Store the properties
        bundle.putString(DATA_SERVICE_NAME, serviceName);
        bundle.putBoolean(DATA_ENABLED, enabled);

        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Will be called with an action of expand. All the support to handle
     * the given parameters is provided.
     *
     * @param expandPropertiesJson Contains a JSON object represented as a string
     * @param orientationPropertiesJson Contains a JSON object represented as a string
     */
    @JavascriptInterface
    public void expand(String expandPropertiesJson, String orientationPropertiesJson) {
        expand(expandPropertiesJson, orientationPropertiesJson, null);
    }

    /**
     * Will be called with an action of expand. All the support to handle
     * the given parameters is provided.
     *
     * @param expandPropertiesJson Contains a JSON object represented as a string
     * @param orientationPropertiesJson Contains a JSON object represented as a string
     * @param url If provided the url contains a page which will be shown in expanded state
     */
    @JavascriptInterface
    public void expand(String expandPropertiesJson, String orientationPropertiesJson, String url) {

        try {

            // Create the expand properties
            ExpandProperties expandProperties = new ExpandProperties(expandPropertiesJson);

            // Create the orientation properties
            OrientationProperties orientationProperties = new OrientationProperties(orientationPropertiesJson);

            // Log the values
            Log.d(String.format("Expand expandProperties: %s, orientationProperties: %s, remoteUrl: %s",
                    expandProperties, orientationProperties, url));

            Message msg = handler.obtainMessage(AditionView.MESSAGE_EXPAND);

            // Create a bundle with the data
            Bundle bundle = new Bundle();

            // Store the properties
            bundle.putParcelable("expandProperties", expandProperties);
            bundle.putParcelable("orientationProperties", orientationProperties);
            bundle.putString("remoteUrl", url);

            // Attache the bundle
            msg.setData(bundle);

            // Send the expand event to the handler
            handler.sendMessage(msg);

        } catch (JSONException e) {

            Log.e(e);

            sendErrorMessage(e.getMessage(), "expand");
        }
    }

    /**
     * Will be called with an action of resize. All the support to handle
     * the given parameters is provided.
     *
     * @param resizePropertiesJson Contains a JSON object represented as a string
     */
    @JavascriptInterface
    public void resize(String resizePropertiesJson) {

        try {

            // Log the values
            Log.d(String.format("Resize %s", resizePropertiesJson));

            Message msg = handler.obtainMessage(AditionView.MESSAGE_RESIZE);

            // Create a bundle with the data
            Bundle bundle = new Bundle();

            // Create the resize properties
            ResizeProperties resizeProperties = new ResizeProperties(resizePropertiesJson);

            // Store the properties
            bundle.putParcelable("resizeProperties", resizeProperties);

            // Attache the bundle
            msg.setData(bundle);

            // Send the resize event to the handler
            handler.sendMessage(msg);

        } catch (JSONException e) {

            Log.e(e);

            sendErrorMessage(e.getMessage(), "resize");
        }
    }

    /**
     * Closes the dialog or the resized banner.
     */
    @JavascriptInterface
    public void close() {

        Log.d("Close");

        Message msg = handler.obtainMessage(AditionView.MESSAGE_CLOSE);
        handler.sendMessage(msg);
    }

    /**
     * Shows the banner.
     */
    @JavascriptInterface
    public void show() {

        Log.d("show");

        Message msg = handler.obtainMessage(AditionView.MESSAGE_SHOW);
        handler.sendMessage(msg);
    }

    /**
     * Hides the banner.
     */
    @JavascriptInterface
    public void hide() {

        Log.d("hide");

        Message msg = handler.obtainMessage(AditionView.MESSAGE_HIDE);
        handler.sendMessage(msg);
    }

    /**
     * Open a given url.
     *
     * @param url the url
     */
    @JavascriptInterface
    public void open(String url) {

        Log.d("open" + url);

        Message msg = handler.obtainMessage(AditionView.MESSAGE_OPEN);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Will call a given phone number.
     *
     * @param number the number
     */
    @JavascriptInterface
    public void makeCall (String number) {
        Log.d("makeCall" + number);

        if (number.length() > 0) {

            String telString = "tel:" + number;

            Uri uri = Uri.parse(telString);

            Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);

            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // This is needed to launch the activity outside an activity
            try {
                context.startActivity(dialIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(e);
                sendErrorMessage("No activity found for making a call", "makeCall");
            }
        } else {
           sendErrorMessage("Invalid number: " + number, "makeCall");
        }
    }

    /**
     * Sends an sms to given number (with a given message body)
     *
     * @param to mobile number without tel: protocol
     * @param body body of sms
     */
    @JavascriptInterface
    public void sendSMS (String to, String body) {

        Log.d("sendSMS" + to + " " + body);

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("address", to);
        smsIntent.putExtra("sms_body",body);
        smsIntent.setType("vnd.android-dir/mms-sms");

        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // This is needed to launch the activity outside an activity
        try {
            context.startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(e);
            sendErrorMessage("No activity found for sending a sms", "sendSMS");
        }
    }

    /**
     * Sends an email to a given email address.
     *
     * @param to email of recipient
     * @param subject subject of email
     * @param body text content of email
     * @param bodyIsHTML boolean if body should be interpreted as html
     */
    @JavascriptInterface
    public void sendMail (String to, String subject, String body, boolean bodyIsHTML) {

        Log.d("sendMail" + to + " " + subject + " " + body + " " + bodyIsHTML);

        Intent mailIntent = new Intent(Intent.ACTION_SEND);

        if (bodyIsHTML) {
            mailIntent.setType("text/html");
        } else {
            mailIntent.setType("plain/text");
        }

        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT,body);

        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // This is needed to launch the activity outside an activity
        try {
            context.startActivity(mailIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(e);
            sendErrorMessage("No activity found for sending a email", "sendMail");
        }
    }

    /**
     * Open a given OS map url.
     *
     * @param url the OS map url
     */
    @JavascriptInterface
    public void openMap(String url) {

        Log.d("openMap" + url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // This is needed to launch the activity outside an activity
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(e);
            sendErrorMessage("No activity found for openining a map url", "openMap");
        }
    }

    @JavascriptInterface
    public void playVideo (String videoUrl) {
        Intent myIntent =new Intent(Intent.ACTION_VIEW);
        myIntent.setDataAndType(Uri.parse(videoUrl), "video/*");
        try {
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(e);
            sendErrorMessage("No activity found for playing video", "playVideo");
        }
    }

    /**
     * Create calendar entry
     *
     * @param date      unix time in ms when event should start
     * @param title     of event
     * @param body      description of event
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void createEvent(String date, String title, String body) {

        Long   started;
        try {
            started = Long.parseLong(date);
        } catch (NumberFormatException e) {
            Log.e(e);
            sendErrorMessage("Invalid date: " + date, "createEvent");
            return;
        }

        Intent calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setData(Events.CONTENT_URI);

        calIntent.putExtra(Events.TITLE,title);
        calIntent.putExtra(Events.DESCRIPTION,body);
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, started);
        // add 1 hour to started, so the event might have the length of 1 hour
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, started + (60*60*1000));

        try {
            context.startActivity(calIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(e);
            sendErrorMessage("No activity found for creating an event", "createEvent");
        }
    }


    /**
     * Create a calendar event
     *
     * @param eventJSONObjectString contains the calendar event definition as defined by iCalendar
     */
    @JavascriptInterface
    public void createCalendarEvent(String eventJSONObjectString) {

        Log.d("createCalendarEvent" + eventJSONObjectString);

        try {
            JSONObject eventObj = new JSONObject(eventJSONObjectString);

            Intent calIntent = new Intent();

            String title;
            String location;
            String description;
            String beginTime;
            String endTime;
            String sdkStatus;
            String recurrenceRule;

            if(Build.VERSION.SDK_INT < 14) {

                calIntent.setAction("android.intent.action.EDIT");
                calIntent.setType("vnd.android.cursor.item/event");

                title              = "title";
                location           = "eventLocation";
                description        = "description";
                beginTime          = "beginTime";
                endTime            = "endTime";
                sdkStatus          = "eventStatus";
                recurrenceRule     = "rrule";
            }
            else {
                calIntent.setAction(Intent.ACTION_INSERT);
                calIntent.setData(Events.CONTENT_URI);

                title              = Events.TITLE;
                location           = Events.EVENT_LOCATION;
                description        = Events.DESCRIPTION;
                beginTime          = CalendarContract.EXTRA_EVENT_BEGIN_TIME;
                endTime            = CalendarContract.EXTRA_EVENT_END_TIME;
                sdkStatus          = Events.STATUS;
                recurrenceRule     = Events.RRULE;
            }

            // title
            if (!eventObj.isNull("description")) {
                String value = eventObj.getString("description");
                calIntent.putExtra(title, value);
            }

            // location
            if (!eventObj.isNull("location")) {
                String value = eventObj.getString("location");
                calIntent.putExtra(location, value);
            }

            // description
            if (!eventObj.isNull("summary")) {
                String value = eventObj.getString("summary");
                calIntent.putExtra(description, value);
            }

            // start
            Date start = parseDate(eventObj.getString("start"));
            calIntent.putExtra(beginTime, start.getTime());

            // end
            if (!eventObj.isNull("end")) {
                Date end = parseDate(eventObj.getString("end"));
                calIntent.putExtra(endTime, end.getTime());
            }

            int sdkStatusValue = -1;

            if (!eventObj.isNull("status")) {
                String statusValue = eventObj.getString("status");
                sdkStatusValue = getStatusCode(statusValue);
                if (sdkStatusValue != -1) {
                    calIntent.putExtra(sdkStatus, sdkStatusValue);
                }
            }


            /*
             "recurrence" : {
             "frequency" : "daily", "weekly", "monthly", "yearly",
             "interval": 5,
             "expires" : "1970-01-01T00:00:00Z",
             "daysInWeek": [
             0,
             1
             ],
             "daysInMonth": [
             0,
             1
             ],
             "daysInYear": [
             0,
             1,
             2
             ],
             "monthsInYear": [
             1,
             2
             ]
             }*/

            if (!eventObj.isNull("recurrence")) {

                JSONObject recurrenceObj = eventObj.getJSONObject("recurrence");


                if (!recurrenceObj.isNull("frequency")) {

                    String RRULE = "";

                    RRULE = "FREQ=" + recurrenceObj.getString("frequency").toUpperCase() + ";";

                    if (!recurrenceObj.isNull("interval")) {
                        RRULE += "INTERVAL="+recurrenceObj.getInt("interval") + ";";
                    }

                    if (!recurrenceObj.isNull("expires")) {

                        Date expires = parseDate(recurrenceObj.getString("expires"));
                        String untilValue = formatDateToRFC5545Compliance(expires);

                        RRULE += "UNTIL=" + untilValue + ";";
                    }

                    if (!recurrenceObj.isNull("daysInWeek")) {

                        JSONArray daysInWeekArray = recurrenceObj.getJSONArray("daysInWeek");
                        if (daysInWeekArray.length() > 0) {

                            String daysinweekString = "";
                            for (int i=0;i<daysInWeekArray.length();i++) {
                                daysinweekString = daysinweekString + ","+weekDayToString(daysInWeekArray.getInt(i));
                            }

                            // remove the first comma
                            daysinweekString = daysinweekString.substring(1);
                            RRULE += "BYDAY=" +daysinweekString + ";";
                        }
                    }

                    if (!recurrenceObj.isNull("daysInMonth")) {

                        JSONArray daysInMonthArray = recurrenceObj.getJSONArray("daysInMonth");
                        if (daysInMonthArray.length() > 0) {
                            String daysinmonthString = daysInMonthArray.join(",");
                            RRULE += "BYMONTHDAY=" +daysinmonthString + ";";
                        }

                    }

                    if (!recurrenceObj.isNull("daysInYear")) {

                        JSONArray daysInYearArray = recurrenceObj.getJSONArray("daysInYear");
                        if (daysInYearArray.length() > 0) {
                            String daysinyearString = daysInYearArray.join(",");
                            RRULE += "BYYEARDAY=" +daysinyearString + ";";
                        }
                    }

                    if (!recurrenceObj.isNull("monthsInYear")) {

                        JSONArray monthsInYearArray = recurrenceObj.getJSONArray("monthsInYear");
                        if (monthsInYearArray.length() > 0) {
                            String monthInYearString = monthsInYearArray.join(",");
                            RRULE += "BYMONTH=" +monthInYearString + ";";
                        }

                    }

                    Log.d(RRULE);

                    calIntent.putExtra(recurrenceRule, RRULE);
                }

            }
            // reminders are not handled
            if (!eventObj.isNull("reminder")) {

            }

            context.startActivity(calIntent);



        } catch (ActivityNotFoundException e) {

            Log.e(e);
            sendErrorMessage("No activity found for creating an event", "createCalendarEvent");

        } catch (JSONException e) {

            Log.e(e);
            sendErrorMessage(e.getMessage(), "createCalendarEvent");

        } catch (ParseException e) {

            Log.e(e);
            String message = "Cannot parse date. " + e.getMessage();
            sendErrorMessage(message, "createCalendarEvent");
        }
    }

    private int getStatusCode(String value) {

        int statusCode = -1;

        if (value.equals("pending")) {

            if (Build.VERSION.SDK_INT >= 14) {
                statusCode = -1; // no matching value defined in the docs

            }
            else {
                statusCode = -1; // no matching value defined in the docs

            }
        }
        else if (value.equals("tentative")) {

            if (Build.VERSION.SDK_INT >= 14) {
                statusCode = Events.STATUS_TENTATIVE;
            }
            else {
                statusCode = Events.STATUS_TENTATIVE;
            }

        }
        else if (value.equals("confirmed")) {

            if (Build.VERSION.SDK_INT >= 14) {
                statusCode = Events.STATUS_CONFIRMED;
            }
            else {
                statusCode = Events.STATUS_CONFIRMED;

            }
        }
        else if (value.equals("cancelled")) {

            if (Build.VERSION.SDK_INT >= 14) {
                statusCode = Events.STATUS_CANCELED;
            }
            else {
                statusCode = Events.STATUS_CANCELED;
            }
        }

        return statusCode;
    }

    /**
     * Request a given hint. Only logs the call.
     *
     * @param url the url
     * @param hint the hint
     */
    @JavascriptInterface
    public void request(String url, String hint) {

        Log.d("request" + url + " " + hint);
    }

    /**
     * Add an asset. Only logs the call.
     *
     * @param url the url
     * @param alias the alias
     */
    @JavascriptInterface
    public void addAsset(String url, String alias) {

        Log.d("addAsset" + url + " " + alias);
    }

    /**
     * Remove an asset. Only logs the call.
     *
     * @param url the url
     * @param alias the alias
     */
    @JavascriptInterface
    public void removeAsset(String url, String alias) {

        Log.d("removeAsset" + url + " " + alias);
    }

    /**
     * Following call will result in dialog displaying messages to (A) download the picture (B) store the picture on the phone.
     **/
    @JavascriptInterface
    public void storePicture (String url) {

        Log.d("storePicture url:" + url);

        // check sdcard storage is mounted as writeable
        if (hasPermissionToWriteToExternalStorage()) {
            BitmapDownloaderTask downloadImageTask = new BitmapDownloaderTask();
            downloadImageTask.execute(url);
        } else {
            sendErrorMessage("No permission to write to external storage or external storage is not mounted", "storePicture");
        }


    }

    private boolean hasPermissionToWriteToExternalStorage() {

        Context ctx = context;
        int hasWritePermission = ctx.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String state = Environment.getExternalStorageState();

        return hasWritePermission == PackageManager.PERMISSION_GRANTED && state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sends an error message to the handler
     *
     * @param message the message to send
     * @param errorObject name of the error calling js function
     */
    private void sendErrorMessage(String message, String errorObject) {

        Message msg = handler.obtainMessage(AditionView.MESSAGE_ERROR);

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("errorObject", errorObject);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /** parse a date string in either of the following two formats: yyyy-MM-dd'T'HH:mm:ssZ, yyyy-MM-dd'T'HH:mmZ */
    private Date parseDate(String dateStringToParse) throws ParseException {

        Date date;
        SimpleDateFormat dfWithSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        SimpleDateFormat dfWithoutSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

        try {
            date = dfWithSeconds.parse(dateStringToParse);
        } catch (ParseException e) {
            date = dfWithoutSeconds.parse(dateStringToParse);
        }

        return date;
    }

    /** format a date in UTC to a string like this: yyyyMMdd'T'HHmmss'Z' */
    private String formatDateToRFC5545Compliance(Date date) {

        SimpleDateFormat dfWithSeconds = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        dfWithSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dfWithSeconds.format(date);
    }

    /** map a week day index (0 = sunday) to its RFC 5545 abbreviation */
    private String weekDayToString (int day) {

        switch (day) {
            case 0: return "SU";
            case 1: return "MO";
            case 2: return "TU";
            case 3: return "WE";
            case 4: return "TH";
            case 5: return "FR";
            case 6: return "SA";
        }

        return null;
    }

    private void sendMessage(String eventName, String eventPayload, int messageIdentifier) {

        Message EventMessage = handler.obtainMessage(messageIdentifier);

        Bundle bundle = new Bundle();
        bundle.putString(EVENT_NAME, eventName);
        bundle.putString(EVENT_PAYLOAD, eventPayload);

        EventMessage.setData(bundle);

        handler.sendMessage(EventMessage);
    }

    @JavascriptInterface
    public void fireEvent(String eventName, String eventPayload) {
        sendMessage(eventName, eventPayload, AditionView.MESSAGE_JS_EVENT);
    }

    @JavascriptInterface
    public void fireOsEvent(String eventName, String eventPayload) {
        sendMessage(eventName, eventPayload, AditionView.MESSAGE_OS_EVENT);
    }


    /***************************************************************************************************************
     *
     *
     * [BEGIN=HELPER FUNCTIONS]
     *
     *
     ***************************************************************************************************************/

    /** Lets the media scanner pick up a stored file */
    public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        private String mPath;
        private String mMimeType;

        public MediaScannerWrapper(Context ctx,
                                   String filePath, String mime){
            mPath = filePath;
            mMimeType = mime;
            mConnection = new MediaScannerConnection(ctx, this);
        }

        public void scan() {
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType) ;
            Log.d("media file scanned: "+mPath);
        }

        public void onScanCompleted(String path, Uri uri) {

            mConnection.disconnect();
        }
    };

    /**
     * Downloads the image in a background task and asks the user afterwards whether to store it.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... args) {

            String urlString = args[0]; // should be urlstring to picture
            return HTTPConnection.downloadAndStoreImage(urlString);

        }

        protected void onPostExecute(final File result) {

            if (result == null) {
                sendErrorMessage("The picture could not be stored", "storePicture");
                return;
            }
            AlertDialog.Builder b = new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setMessage("Store image on SDCard?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            // call media scanner to process the downloaded image file
                            MediaScannerWrapper mediaScanner = new MediaScannerWrapper(context, result.getAbsolutePath(), "image/*");
                            mediaScanner.scan();
                        }

                    })

                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            // nevermind
                        }
                    });



            b.show();
        }
    }

    /***************************************************************************************************************
     *
     *
     * [END=HELPER FUNCTIONS]
     *
     *
     ***************************************************************************************************************/


}
