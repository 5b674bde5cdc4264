/*
 * Sends one error report per instance as a JSON POST on an AsyncTask background thread. The
 * constructor records a bitmask of granted permissions. reportException or reportError then starts
 * the task with string arguments: the first two are the error name and the stack trace, and any
 * further ones become numbered extra keys. doInBackground collects device data, log levels, the ad
 * view's JSON and all system properties, posts them, and parses a URL-encoded reply into a map.
 * Failures are logged at each stage and never thrown.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velrolia.android.sdk.util.PermissionHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReportTask extends AsyncTask<String, String, HashMap<String, String>> {

    private final String POST_PARAM_API = "APIVERSION";
    private final String POST_PARAM_VERSION = "OSVERSION";
    private final String POST_PARAM_PERMISSIONS = "PERMISSION";
    private final String POST_PARAM_REPORT_LEVEL= "REPORTLEVEL";
    private final String POST_PARAM_LOG_LEVEL = "LOGLEVEL";
    private final String POST_PARAM_STACKTRACE = "STACKTRACE";
    private final String POST_PARAM_ERROR = "ERROR";
    private final String POST_PARAM_ADVIEW = "ADVIEW";
    private final String POST_PARAM_PROPS = "PROPS";

    private int permissionSet = -1;
    private Context context;
    public AditionView adView;

    public ErrorReportTask(Context ctx, AditionView adView) {
        // bit i is set when permission i of POSSIBLE_PERMISSIONS is granted
        int perms = 0;
        // For example, if only INTERNET (index 0) and ACCESS_FINE_LOCATION (index 5) are granted,
        // perms is 1 + 32 = 33, which is sent as hex "21".
        for(int i=0; i<Constants.POSSIBLE_PERMISSIONS.length; i++)
            perms += ((PermissionHelper.hasPermission(ctx, Constants.POSSIBLE_PERMISSIONS[i]) ? Math.pow(2, i) : 0));
        context = ctx;
        permissionSet = perms;
        this.adView = adView;
    }

    public void reportException(Throwable t, String... params) {
        try {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            // The two extra slots put the exception class and stack trace ahead of the caller's
            // params, as doInBackground expects.
            int len = params.length + 2;
            String[] errorDetails = new String[len];
            // Class.toString() yields text such as "class java.lang.IllegalStateException".
            errorDetails[0] = t.getClass().toString();
            errorDetails[1] = sw.toString();
            System.arraycopy(params, 0, errorDetails, 2, params.length);

            // An AsyncTask runs only once, so a second report on the same instance throws
            // IllegalStateException, which the catch below logs.
            this.execute(errorDetails);
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, ex.getMessage(), ex);
        }
    }

    public void reportError(String... params) {
        try {
            // The params are passed unchanged, so the caller must put the error name first and the
            // stack trace second.
            this.execute(params);
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, ex.getMessage(), ex);
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {

        HashMap<String, String> result = new HashMap<String, String>();
        try {
            HttpClient httpclient = new DefaultHttpClient();
            // With the current constants, this gives
            // "<ERROR_REPORTING_URL>/Android-AdSDK/4.16/error".
            String url = String.format("%s/Android-AdSDK/%s/error", Constants.ERROR_REPORTING_URL, Integer.toString(Constants.ADSDK_API) + "." + Integer.toString(Constants.VERSION_NUMBER));

            HttpPost postRequest = new HttpPost(url);
            postRequest.addHeader("Content-Type", "application/json");
            postRequest.addHeader("User-Agent", "AdSDK-ErrorReporter/"+Integer.toString(Constants.ADSDK_API)+"."+Integer.toString(Constants.VERSION_NUMBER));

            JSONObject json = new JSONObject();
            try {
                json.put(POST_PARAM_API, Integer.toString(Build.VERSION.SDK_INT));
                json.put(POST_PARAM_VERSION, Build.VERSION.RELEASE);
                // The mask is sent as hex, so granting all eight permissions gives "ff".
                json.put(POST_PARAM_PERMISSIONS, Integer.toHexString(permissionSet));
                json.put(POST_PARAM_REPORT_LEVEL, Integer.toString(com.velrolia.android.sdk.util.Log.REPORT_LEVEL));
                json.put(POST_PARAM_LOG_LEVEL, Integer.toString(com.velrolia.android.sdk.util.Log.LOG_LEVEL));
                // If fewer than two params were given, the index throws here; the catch logs it
                // and skips the remaining puts, but the report is still sent with the fields added
                // so far. A failing adView.toJSON() likewise drops PROPS.
                json.put(POST_PARAM_ERROR, params[0]);
                json.put(POST_PARAM_STACKTRACE, params[1]);
                json.put(POST_PARAM_ADVIEW, adView.toJSON());
                json.put(POST_PARAM_PROPS, getProperties());
            } catch (Exception ex) {
                Log.e(Constants.LOG_TAG, ex.getMessage(), ex);
            }

            // additional params
            for (int i = 2; i<params.length; ++i) {
                try {
                    json.put("KEY"+Integer.toString(i-1), params[i]);
                } catch (Exception ex) {
                    Log.e(Constants.LOG_TAG, ex.getMessage(), ex);
                }
            }

            try {
                postRequest.setEntity(new StringEntity( json.toString(), HTTP.UTF_8 ));
                HttpResponse response = httpclient.execute(postRequest);

                if (response != null) {
                    String responseString = EntityUtils.toString(response.getEntity());
                    // An empty body leaves result as the empty map.
                    if (!responseString.equals("")) {
                        result = parseResponse(responseString);
                    }
                }
            } catch (Exception ex) {
                Log.e(Constants.LOG_TAG, ex.getMessage(), ex);
            } finally {
                // Shutting down the connection manager releases the client's connections whether
                // the post worked or not.
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Copies every system property into a JSON object; a property whose put fails is printed and
     * skipped.
     */
    protected JSONObject getProperties() {
        JSONObject json = new JSONObject();
        Properties props = System.getProperties();

        Enumeration<?> e = props.propertyNames();

        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            try {
                json.put(k, props.getProperty(k));
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }
        }
        return json;
    }

    /**
     * The parsed response goes only to the base implementation; nothing further is done with it.
     */
    protected void onPostExecute(HashMap<String, String> errorReportResponse) {
        super.onPostExecute(errorReportResponse);
    }

    /**
     * Parses an "&"-separated list of URL-encoded key=value pairs, so "a=1&b=x%20y" gives {a=1,
     * b=x y}.
     */
    public static HashMap<String, String> parseResponse(String response) throws UnsupportedEncodingException {
        HashMap<String, String> params = new HashMap<String, String>();

        for (String param : response.split("&")) {
            // Only the text between the first and second "=" is kept, so "k=v=w" maps k to "v",
            // and a bare "k" maps to "".
            String pair[] = param.split("=");
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = "";

            if (pair.length > 1) {
                value = URLDecoder.decode(pair[1], "UTF-8");
            }
            // When a key appears more than once, the later value replaces the earlier one.
            params.put(key, value);
        }
        return params;
    }
}
