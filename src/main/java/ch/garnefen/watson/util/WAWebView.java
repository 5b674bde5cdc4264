/*
 * A WebView that adds app headers to each URL load, enables mixed content and third-party cookies
 * on newer Android versions, and forwards scroll and touch events to optional listeners. Each
 * instance registers itself in a static list of weak references, so the static pause and resume
 * methods can reach a live view without keeping any in memory. The last loaded URL, or a marker
 * for inline data, is kept only for the onPause and onResume log lines.
 */
package ch.garnefen.watson.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WAWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private GestureDetectorCompat gestureRecognizer;
    private String _appWebViewTempUrl = "NoContentLoaded";
    private OnScrollChangedCallback mOnScrollChangedCallback;
    /**
     * Weak references let views be garbage collected while still listed; collected entries are
     * skipped, not removed.
     */
    private static ArrayList<WeakReference<WAWebView>> webViews = new ArrayList<>();

    /**
     * Timer pausing applies to all WebViews in the process, so calling it on the first live
     * instance is enough.
     */
    public static void waPauseTimers() {
        for (WeakReference<WAWebView> wr : webViews) {
            WAWebView webView = wr.get();

            if (webView == null) continue;
            
            try {
                webView.pauseTimers();
            } catch (NullPointerException npe) {
                // ignored
            } catch (Exception e) {
                e.printStackTrace();
            }
            break; // there can be only one (pauseTimers works globally)
        }
    }

    public static void waResumeTimers() {

        for (WeakReference<WAWebView> wr : webViews) {

            WAWebView webView = wr.get();

            if (webView == null) continue;
            
            try {
                webView.resumeTimers();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break; // there can be only one (resumeTimers works globally)
        }
    }

    // INITS

    public WAWebView(Context context) {
        super(context);
        init();
    }

    public WAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {

        // Mixed content mode and the third-party cookie setting exist only from API 21, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Always allow mixed http:// (3rd party) and https:// (watson) content
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            AMServiceRequest2.setAcceptThirdPartyCookies(this, true);
        }

        // Register new WebView to the global list
        webViews.add(new WeakReference(this));
    }

    // CUSTOM METHODS (overrides)

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data,
                                    String mimeType, String encoding, String historyUrl) {
        _appWebViewTempUrl = "loadDataWithBaseURL";
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {

        // A caller-supplied map is filled in place, so the caller sees the added headers
        // afterwards.
        if (additionalHttpHeaders == null) additionalHttpHeaders = new HashMap<>();

        // The defaults are added only when X-App is missing; a caller that sets X-App itself gets
        // none of the other headers, including the location one.
        if (!additionalHttpHeaders.containsKey("X-App")) {
            additionalHttpHeaders.put("X-App", DDUtils.getHeaderFieldXApp());
            additionalHttpHeaders.put("X-GA-CID", WAGoogleAnalytics.getGaClientId());
            additionalHttpHeaders.put("Accept", "image/webp, */*;q=0.8");
            additionalHttpHeaders.put("X-App-Imgq", WAConnectivtyInfo.getImgqHeaderValue(this.getContext()));

            if (url!=null && (url.startsWith(WASettings.WA_BASE_URL_STRING_HTTPS)
                || url.startsWith(WASettings.WA_BASE_URL_STRING))) {

                // Watson-Domain -> append latest location
                additionalHttpHeaders.put("X-LatLong", WAController.getLastKnownUserLocationString());
             }
        }

        // Used only in the onPause and onResume log lines; a null URL is logged as empty.
        _appWebViewTempUrl = (url!=null)? url : "";

        // Timers are resumed before each load because a global pause from waPauseTimers would
        // otherwise keep the new page's timers stopped; any failure is printed rather than thrown.
        try {
            resumeTimers(); // on demand for global pause/resume of Timers

            super.loadUrl(url, additionalHttpHeaders);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.d("WAWebView", "onPause() " + _appWebViewTempUrl);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("WAWebView", "onResume() " + _appWebViewTempUrl);
        super.onResume();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The callback runs after WebView has handled the change, with the new and previous scroll
        // offsets.
        if(mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(
            final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    // ON TOUCH LISTENER HACK

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
         // When the gesture detector consumes the event, the short-circuit skips WebView's own
         // handling of it; without a detector the event goes straight to WebView.
         return (gestureRecognizer != null) ? gestureRecognizer.onTouchEvent(event) || super.onTouchEvent(event) : super.onTouchEvent(event);
    }

    // PUBLIC APIS

    public void setGestureRecognizer(GestureDetectorCompat mGestureDetect) {
        this.gestureRecognizer = mGestureDetect;
    }
}
