/*
 * Runs one HTTP request on its own thread and hands the outcome back through a VoRequest record. A
 * caller builds the request with a URL and a method and may add a body (form, plain, JSON or XML),
 * files, a Handler and a WAResultBlock2, then starts the thread. run checks connectivity, opens
 * the connection and sets the common headers. It then writes either a multipart or a plain body,
 * reads the response, and calls handleResult on success and on the failures it catches. All
 * instances share static state: the ConnectivityManager stored by initialize, and the cookie
 * manager that initCookieStore installs as the process-wide CookieHandler.
 */
package ch.garnefen.watson.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is a one-shot Thread, since a Java thread can be started only once, so configure
 * it fully before calling start.
 */
public class AMServiceRequest2 extends Thread {

    /**
     * Bundle key under which handleResult stores the VoRequest when a Handler is set.
     */
    public static final String RESULT = "requestResult";

    /**
     * Negative, so it cannot be mistaken for an HTTP status. run sets it when checkConnectivity
     * reports no network, before any connection is opened.
     */
    public static final int WA_STATUS_NO_INTERNET_CONNECTION = -3000;


    public static enum WARequestMethod {GET, POST, DELETE, PUT};

    /**
     * Carries the request inputs (url, method, body, postParams) and, after run, the outputs
     * (statusCode, reasonPhrase, headers, result). It is passed whole to the Handler bundle or to
     * the result block. On failures caught before a response arrives, statusCode stays 0 and
     * result stays null.
     */
    public class VoRequest implements Serializable {

        private static final long serialVersionUID = 0L;

        public int statusCode = 0; // This marks no status code is set
        public String reasonPhrase;
        public String result;
        public String body;
        public String url;
        public Map<String, List<String>> headers;
        public WARequestMethod requestMethod;
        public ContentValues postParams;

    }

    /**
     * Shared by all instances and installed as the default CookieHandler by initCookieStore. It is
     * null until then, which the get and remove methods tolerate.
     */
    private static WebkitCookieManagerProxy coreCookieManager = null;
    /**
     * Set by initialize. While it is null, checkConnectivity assumes a connection.
     */
    private static ConnectivityManager connectivity;

    private VoRequest request = new VoRequest();
    /**
     * Only the plain-body path in run uses this; the multipart path sets its own Content-Type.
     */
    protected String contentType;
    /**
     * Null until setFile accepts a file. A non-empty list together with a non-null body selects
     * the multipart path in run.
     */
    private ArrayList<File> files;
    public String fileKey; //If set, this will be the key for the image post data. Otherwise the filename will be used
    private Handler handler;
    private WAResultBlock2 runnable;

    public AMServiceRequest2(String url, WARequestMethod requestMethod) {
        super("AMServiceRequest2");
        this.prepareRequest(url, requestMethod);
    }

    public AMServiceRequest2(URL url, WARequestMethod requestMethod) {
        super("AMServiceRequest2");
        this.prepareRequest(url.toString(), requestMethod);
    }

    /**
     * Call once at startup. In the development environment it installs a process-wide
     * Authenticator that answers HTTP auth challenges with the RemoteEnvironment credentials. In
     * every environment it stores the ConnectivityManager used by checkConnectivity.
     */
    public static void initialize(ConnectivityManager connectivity) {
        if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(RemoteEnvironment.HTTP_AUTH_USER, RemoteEnvironment.HTTP_AUTH_PASSWORD.toCharArray());
                }
            });
        }
        AMServiceRequest2.connectivity = connectivity;
    }

    /**
     * Enables WebView cookies and installs a proxy cookie manager as the JVM-wide CookieHandler,
     * so the HttpURLConnection requests in run share its cookies. Staging and development builds
     * also get an environment-specific cookie on the base URL.
     */
    public static void initCookieStore(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().setAcceptCookie(true);
        coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(coreCookieManager);
        if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.STAGING) {
            String cookieValue = "fatson=fatsonfunzone";
            coreCookieManager.setCookie(WASettings.WA_BASE_URL_STRING, cookieValue);
        } else if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
            String cookieValue = "batson=fatsonfunzone";
            coreCookieManager.setCookie(WASettings.WA_BASE_URL_STRING, cookieValue);
        }
    }

    /**
     * Requires initCookieStore to have run first, because coreCookieManager is used here without a
     * null check. The cookie is always set for the base URL.
     */
    public static void setCookie(String cookie) {
        coreCookieManager.setCookie(WASettings.WA_BASE_URL_STRING, cookie);
    }

    /**
     * Returns null, not an empty string, if the cookie store was never initialized.
     */
    public static String getCookies(String url) {
        if (coreCookieManager != null) {
            return coreCookieManager.getCookies(url);
        } else {
            return null;
        }
    }

    public static void removeExpiredCookies() {
        if (coreCookieManager != null) coreCookieManager.removeExpiredCookies();
    }

    public static void removeSessionCookie() {
        if (coreCookieManager != null) coreCookieManager.removeSessionCookie();
    }

    public static void removeAllCookie() {
        if (coreCookieManager != null) coreCookieManager.removeAllCookie();
    }

    public static void setAcceptThirdPartyCookies(WebView webview, boolean accept) {
        if (coreCookieManager != null) {
            coreCookieManager.setAcceptThirdPartyCookies(webview, accept);
        }
    }

    /**
     * Shared by both constructors. The URL is only stored here and parsed in run, so a malformed
     * URL shows up there.
     */
    private void prepareRequest(String url, WARequestMethod requestMethod) {
        this.setPriority(Thread.NORM_PRIORITY);
        this.request.url = url;
        this.request.requestMethod = requestMethod;
    }

    public void setCopletionBlock(WAResultBlock2 runnable) {
        this.runnable = runnable;
    }

    public void setCopletionHandler(Handler handler) {
        this.handler = handler;
    }

    public void setUrl(String url) {
        this.request.url = url;
    }

    /**
     * Silently ignores null, missing files and directories. Accepted files are uploaded in
     * insertion order and numbered by that order.
     */
    public void setFile(File file) {
        if (file != null && file.isFile()) {
            if (this.files == null) this.files = new ArrayList<>(1);
            this.files.add(file);
        }
    }

    /**
     * Each entry goes through setFile, so invalid entries are dropped one by one.
     */
    public void setFiles(ArrayList<File> fileArray) {
        if (fileArray != null && fileArray.size() > 0) {
            for (File file : fileArray) {
                this.setFile(file);
            }
        }
    }

    /**
     * Encodes the params with getQuery into the body and keeps the ContentValues, which the
     * multipart path reads for its text fields. If encoding fails, it returns before setting body,
     * postParams or contentType.
     */
    public void setFormParams(ContentValues postParams) {
        try {
            this.request.body = getQuery(postParams);
            this.request.postParams = postParams;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        this.contentType = "application/x-www-form-urlencoded";
    }

    /**
     * Each body setter replaces any earlier body and content type, so the last call wins.
     */
    public void setPlainBody(String body) {
        this.contentType = "text/plain";
        this.request.body = body;
    }

    public void setJsonBody(JSONObject jsonContent) {
        this.contentType = "application/json";
        this.request.body = jsonContent.toString();
    }

    public void setJsonBody(JSONArray jsonContent) {
        this.contentType = "application/json";
        this.request.body = jsonContent.toString();
    }

    public void setXmlBody(Xml xml) {
        this.contentType = "application/xml";
        this.request.body = xml.toString();
    }

    /**
     * When both channels are set, the same VoRequest goes through both. One is a Message carrying
     * it in its Bundle under RESULT, sent from this worker thread. The other is the result block,
     * run on the UI thread via DDUtils. With neither set, the result is dropped.
     */
    private void handleResult() {
        if (this.handler != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable(RESULT, this.request);
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
        if (this.runnable != null) {
            this.runnable.request = this.request;
            DDUtils.runOnUiThread(this.runnable);
        }
    }

    /**
     * Returns true when initialize was never called, so requests are attempted anyway. Otherwise
     * it returns true only for an active network that is connected or connecting.
     */
    public static boolean checkConnectivity() {
        if(AMServiceRequest2.connectivity != null) {
            NetworkInfo netInfo = AMServiceRequest2.connectivity.getActiveNetworkInfo();

            return netInfo != null && netInfo.isConnectedOrConnecting();
        } else {
            return true;
        }
    }

    public void run() {
        // Check for network connection
        if (!AMServiceRequest2.checkConnectivity()) {
            // Reported through handleResult like any other result, without a connection attempt.
            this.request.statusCode = WA_STATUS_NO_INTERNET_CONNECTION;
            this.request.reasonPhrase = Translate.translate("Service or Connection Error");
            this.handleResult();
            return;
        }
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(this.request.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // statusCode stays 0 here, which callers see as no response.
            this.handleResult();
            return;
        }
        try {
            urlConnection = (HttpURLConnection)url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            this.handleResult();
            return;
        }
        // Read timeout is 10 s and connect timeout is 15 s, both in milliseconds.
        urlConnection.setReadTimeout(10 * 1000);
        urlConnection.setConnectTimeout(15 * 1000);
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Accept-Language", "de");
        urlConnection.setRequestProperty("User-Agent", DDUtils.getUserAgent());
        urlConnection.setRequestProperty("X-App", DDUtils.getHeaderFieldXApp());
        urlConnection.setRequestProperty("X-GA-CID", WAGoogleAnalytics.getGaClientId());
        // The location header goes only to the app's own backend, matched by URL prefix against
        // either base URL.
        if (url.toString().startsWith(WASettings.WA_BASE_URL_STRING_HTTPS) || url.toString().startsWith(WASettings.WA_BASE_URL_STRING)) {
            urlConnection.setRequestProperty("X-LatLong", WAController.getLastKnownUserLocationString());
        }
        try {
            // When a body is set, the requested method is not applied here; the connection is only
            // opened for output. Without a body, only POST, DELETE and PUT are set explicitly, and
            // anything else keeps the connection default.
            if (this.request.body != null) {
                String charset = "UTF-8";
                urlConnection.setDoOutput(true);
                if (this.files != null && this.files.size() != 0) {//Multpart/form-data
                    String crlf = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "fdsaoij090908feXkjfsdafo";
                    // add header fields --
                    urlConnection.setRequestProperty("Accept-Charset", charset);
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // Getting the output stream connects and sends the headers, so Content-Type
                    // and Accept-Charset must be set before this line.
                    DataOutputStream paramsData = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        // Text parts come from postParams, not from body; body only has to be
                        // non-null to reach this branch. Iteration order is that of
                        // ContentValues.valueSet.
                        for (Map.Entry<String, Object> pair : request.postParams.valueSet()) {
                            paramsData.writeBytes(crlf + twoHyphens + boundary + crlf);
                            paramsData.writeBytes("Content-Disposition: form-data; name=\"" + pair.getKey() + "\"" + crlf);
                            paramsData.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
                            paramsData.writeBytes("Content-Transfer-Encoding: 8bit" + crlf + crlf);
                            // Values are written as UTF-8 bytes, unlike the header lines, which
                            // writeBytes emits one byte per char.
                            paramsData.write(pair.getValue().toString().getBytes(charset));
                        }
                        if (files != null) {
                            int count = 0;
                            for (File file : this.files) {
                                String filename = file.getName();
                                // Original names are replaced by a counter plus the extension. As
                                // the first file, photo.jpg becomes file_0.jpg, while .profile or
                                // README, with no dot after position 0, become file_0.
                                int extentionPosition = filename.lastIndexOf(".");
                                if (extentionPosition > 0) {
                                    filename = "file_" + count + filename.substring(extentionPosition, filename.length());
                                } else {
                                    filename = "file_" + count;
                                }
                                // With fileKey set, every file shares that one field name.
                                String fieldName = this.fileKey == null ? filename : this.fileKey;
                                // header for the file --
                                paramsData.writeBytes(crlf + twoHyphens + boundary + crlf);
                                paramsData.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"" + crlf);
                                paramsData.writeBytes("Content-Type: application/octet-stream" + crlf);
                                paramsData.writeBytes("Content-Transfer-Encoding: binary" + crlf + crlf);
                                // Streamed in 1 KB chunks, so the whole file is never held in
                                // memory. The finally closes it even if a write fails.
                                FileInputStream fStream = new FileInputStream(file);
                                try {
                                    int bufferSize = 1024;
                                    byte[] buffer = new byte[bufferSize];
                                    int length = -1;
                                    while ((length = fStream.read(buffer)) != -1) {
                                        // write output
                                        paramsData.write(buffer, 0, length);
                                    }
                                } finally {
                                    fStream.close();
                                }
                                count++;
                            }
                            paramsData.writeBytes(crlf + twoHyphens + boundary + crlf);
                            // close multipart form data after writing all field data and files
                            paramsData.flush();
                            paramsData.close();
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        this.handleResult();
                        return;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        this.handleResult();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.handleResult();
                        return;
                    }
                } else { //Plain Body
                    // The body is encoded before the stream opens. A write failure is only logged,
                    // and the response is still read.
                    byte[] bytes = this.request.body.getBytes(charset);
                    urlConnection.setRequestProperty("Accept-Charset", charset);
                    urlConnection.setRequestProperty("Content-Type", this.contentType + ";charset=" + charset);
                    OutputStream outputStream = urlConnection.getOutputStream();
                    try {
                        outputStream.write(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (this.request.requestMethod == WARequestMethod.POST) {
                    urlConnection.setRequestMethod("POST");
                } else if (this.request.requestMethod == WARequestMethod.DELETE) {
                    urlConnection.setRequestMethod("DELETE");
                } else if (this.request.requestMethod == WARequestMethod.PUT) {
                    urlConnection.setRequestMethod("PUT");
                } else {
                    // Only this default case turns on response caching.
                    urlConnection.setUseCaches(true);
                }
            }
            // For error statuses (400 and up) the body is read from the error stream, since
            // getInputStream throws for them.
            this.request.statusCode = urlConnection.getResponseCode();
            InputStream in = this.request.statusCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            this.request.reasonPhrase = urlConnection.getResponseMessage();
            this.request.headers = urlConnection.getHeaderFields();
            this.request.result = readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            DDUtils.sendExceptionToErrorLogger("AMServiceRequest2.run", e);
        } finally {
            urlConnection.disconnect();
        }
        this.handleResult();
    }

    /**
     * Writes text as UTF-8, then closes both the writer and the given stream. Each step's failure
     * is only logged, so later steps still run and the caller gets no error.
     */
    static void writeStream(OutputStream outputStream, String text) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        try {
            writer.write(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null stream or any read failure, including OutOfMemoryError, which is not
     * logged. A newline is appended after every line, so a response a\r\nb yields a\nb\n. Decoding
     * uses the platform default charset, and both the reader and the stream are closed in every
     * case.
     */
    private String readStream(InputStream inputStream) {
        if (inputStream == null) return null;
        BufferedReader br = null;
        StringBuilder sb = null;
        String result = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            result = sb.toString();
        } catch (OutOfMemoryError e) {
            result = null;
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
            DDUtils.sendExceptionToErrorLogger("AMServiceRequest2.readStream", e);
        }
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false as soon as any argument is null or empty; with no arguments it returns true.
     */
    public boolean isValidArgument(String... params) {
        boolean result = true;
        for (String param : params) {
            if (param == null || param.length() == 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Builds key=value pairs joined by &, each side URL-encoded as UTF-8. For example, q=a b and
     * t=1&2 give q=a+b&t=1%262, in valueSet order. Empty params give an empty string.
     */
    private String getQuery(ContentValues params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> pair : params.valueSet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Loads the whole file into memory in 4 KB chunks. Errors from opening or reading reach the
     * caller after both streams are closed, and close failures are only logged.
     */
    public byte[] read(File file) throws IOException {
        ByteArrayOutputStream byteOut = null;
        InputStream fileIn = null;
        try {
            byte[] buffer = new byte[4096];
            int read;
            byteOut = new ByteArrayOutputStream();
            fileIn = new FileInputStream(file);
            while ((read = fileIn.read(buffer)) != -1) {
                byteOut.write(buffer, 0, read);
            }
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileIn != null) {
                try {
                    fileIn.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byteOut.toByteArray();
    }

}
