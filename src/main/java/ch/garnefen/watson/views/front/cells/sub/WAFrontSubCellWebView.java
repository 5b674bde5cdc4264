/*
 * A RelativeLayout cell shows the WebView of a web view element, either reusing a WebView already
 * stored on the vo or creating one that loads a URL or inline HTML. The vo keeps that WebView and
 * a reference to the cell holding it, so rebinding the same vo keeps the loaded page and avoids a
 * reload. One shared WebViewClient sends every link tap to WALinkHandler instead of navigating in
 * place, and it answers HTTP auth challenges. Whenever a page finishes or the cell is bound, a
 * redraw is queued 2000 ms later through InvalidateRunnable, which holds the WebView only weakly.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementWebView;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.util.WAWebViewClient;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The only constructor takes an Activity, so the view can't be inflated from XML; the annotation
 * silences the lint warning about the missing standard constructors.
 */
@SuppressLint("ViewConstructor")
public class WAFrontSubCellWebView extends RelativeLayout implements WAFrontCell.WAICell {

    /**
     * Stays null when the activity is not a DDViewController; it is handed to WALinkHandler as is.
     */
    private WAController       _controller;
    /**
     * Used as the Context when a new WAWebView has to be created.
     */
    private Activity           _activity;
    /**
     * The vo bound now; null before the first bind and after removeWebView. The client reads it at
     * call time for openLinksExternal.
     */
    private WAVoElementWebView _voElementWebView;
    /**
     * The WebView shown in this cell, either taken from the vo or created in setData.
     */
    private WAWebView          _activeWebView;


    @SuppressLint("SetJavaScriptEnabled")
    public WAFrontSubCellWebView(Activity context) {
        super(context);
        _activity = context;
        if (context instanceof DDViewController) {
            this._controller = ((DDViewController) context).getController();
        }
    }

    /**
     * One client per cell, attached to every WebView bound here; because it reads the cell's
     * current vo, a rebind changes its link behaviour without a new client.
     */
    private WAWebViewClient waWebViewClient = new WAWebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no vo bound, links are not opened externally.
            boolean openLinksExternal = _voElementWebView != null && _voElementWebView.openLinksExternal;
            // The current activity comes from WAController, not from the activity the cell was
            // built with.
            WALinkHandler.handleLinkWithoutSharing(url, _controller, WAController.get_CurrentActivity(), openLinksExternal);
            // Returning true keeps the WebView on its page; the link is handled only by
            // WALinkHandler.
            return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only in the development environment. In any other
            // environment the request is cancelled.
            if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
                handler.proceed(RemoteEnvironment.HTTP_AUTH_USER, RemoteEnvironment.HTTP_AUTH_PASSWORD);
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            redrawWebView();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setData(Object data, WACellTouchDelegate delegate) {
        // Binding the same vo again while this cell still holds its WebView only redraws. The loaded page is kept as it is.
        if (data == this._voElementWebView && data != null && _voElementWebView.getSuperView() == this) {
            redrawWebView();
        } else if (data != null && data instanceof WAVoElementWebView) {
            removeWebView();
            _voElementWebView = (WAVoElementWebView) data;
            // The vo is asked to detach its WebView from any previous parent first, because
            // addView below throws if the child still has a parent.
            _voElementWebView.removeWebViewFromSuperView();
            // A reused WebView keeps its page and settings; nothing is configured or loaded again.
            if (_voElementWebView.webView != null) {
                _activeWebView = _voElementWebView.webView;
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                this._activeWebView = new WAWebView(_activity);
                this._activeWebView.setId(DDUtils.generateViewId());
                this._activeWebView.setLayoutParams(lp);
                this._activeWebView.setBackgroundColor(Color.TRANSPARENT);
                this._activeWebView.getSettings().setJavaScriptEnabled(true);
                this._activeWebView.setVerticalScrollBarEnabled(false);
                this._activeWebView.setHorizontalScrollBarEnabled(false);
                // Overview mode and a wide viewport make the page zoom out to fit the view's
                // width; with both off, the page is laid out at the view's own width.
                if (_voElementWebView.scalesPageToFit) {
                    _activeWebView.getSettings().setLoadWithOverviewMode(true);
                    _activeWebView.getSettings().setUseWideViewPort(true);
                } else {
                    _activeWebView.getSettings().setLoadWithOverviewMode(false);
                    _activeWebView.getSettings().setUseWideViewPort(false);
                }
                // A URL takes precedence over inline HTML when both are set.
                if (DDUtils.hasContent(_voElementWebView.url)) {
                    String urlString = DDUtils.createUrlRelativeToBaseUrl(_voElementWebView.url).toString();
                    Map<String, String> headers = new HashMap<String, String>();
                    _activeWebView.loadUrl(urlString, headers);
                } else {
                    // Relative links and resources in the HTML resolve against this base; the vo's
                    // own base wins over the app-wide one.
                    String baseUrl;
                    if (DDUtils.hasContent(_voElementWebView.baseURL)) {
                        baseUrl = _voElementWebView.baseURL;
                    } else {
                        baseUrl = WASettings.WA_BASE_URL.toString();
                    }
                    this._activeWebView.loadDataWithBaseURL(baseUrl, _voElementWebView.html, "text/html", "UTF-8", null);
                }
                // Storing the new WebView on the vo lets a later bind of the same vo reuse it
                // without reloading.
                _voElementWebView.webView = _activeWebView;
            }
            _voElementWebView.webViewHolder = this;
            this.addView(this._activeWebView);
            // Set on every bind, because a reused WebView may still carry another cell's client.
            this._activeWebView.setWebViewClient(waWebViewClient);
            this._activeWebView.invalidate();
            redrawWebView();
        } else {
            // Null or a foreign type only releases the current vo.
            removeWebView();
        }
    }

    @Override
    public void unsetData() {
    }

    @Override
    public void setVoClusterCell(WAVoClusterCell _voCellUsed, int shift, int all) {
        // nothing to do
    }

    /***
     * Removes webview and resets vo.
     */
    private void removeWebView() {
        // If another cell has taken the vo over meanwhile, its WebView and this cell's fields are
        // left as they are.
        if (_voElementWebView != null && _voElementWebView.getSuperView() == this) {
            _voElementWebView.removeWebViewFromSuperView();
            _voElementWebView = null;
            _activeWebView = null;
        }
    }

    /***
     * Invalidates the active webview again after a short delay.
     */
    private void redrawWebView() {
        InvalidateRunnable triggerInvalidate = new InvalidateRunnable(_activeWebView);
        // new Handler() binds to the calling thread's Looper, so the invalidate runs on the thread
        // that called setData or onPageFinished.
        new Handler().postDelayed(triggerInvalidate, 2000);

    }

    /**
     * Static, so a pending post doesn't hold the cell.
     */
    public static class InvalidateRunnable implements Runnable {
        /**
         * A weak reference, so the queued post doesn't keep a discarded WebView alive; if it has
         * been collected, run does nothing.
         */
        private WeakReference<WAWebView> webViewRef;

        @Override
        public void run() {
            WAWebView webView = webViewRef.get();
            if (webView != null) {
                webView.invalidate();
            }
        }

        public InvalidateRunnable(WAWebView webView) {
            webViewRef = new WeakReference<>(webView);
        }

    }
}
