/*
 * Shows a full-screen web view for a URL or an HTML string passed in the intent, optionally under
 * a white logo header and with slide animations on open and close. onCreate reads its inputs from
 * saved state or the intent, builds the layout, then calls loadUrl; onSaveInstanceState writes the
 * same keys back for re-creation. A spinner stays visible until the first page finishes, after
 * which link navigations are routed to WALinkHandler instead of loading in place. URLs containing
 * /imgdb/ are wrapped in a margin-free page and zoomed to the screen width.
 */
package ch.garnefen.watson.views.front;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.util.WAWebViewClient;
import ch.garnefen.watson.views.customViews.WAActivityIndicatorView;
import ch.garnefen.watson.views.customViews.WALogo;

import java.util.EnumSet;

public class WAViewControllerSlipper extends DDViewController {

    /**
     * Options passed as an EnumSet under CONTROLS: HEADER adds the logo bar, and SLIDE_ANIMATION
     * animates opening and closing. NO_HEADER has no effect of its own; passing it alone keeps the
     * set non-empty, so onCreate does not add the default HEADER.
     */
    public enum InAppBrowserControls {
        NO_HEADER,
        HEADER,
        SLIDE_ANIMATION,
    }

    /**
     * Keys shared by the launching intent and the saved instance state.
     */
    public static final String URL_KEY = "URL_KEY";
    public static final String ALLOW_ZOOM = "ALLOW_ZOOM";
    public static final String HTML = "HTML";
    public static final String CONTROLS = "CONTROLS";

    private String _url = null;
    private boolean _allowZoom = true;
    private String _html;
    private EnumSet<InAppBrowserControls> _controls;

    private WAWebView _webView;
    private WAActivityIndicatorView _indicatorView;
    private RelativeLayout contentView;

    /**
     * Set by onPageFinished; until then shouldOverrideUrlLoading lets the web view follow
     * navigations itself, such as redirects during the initial load.
     */
    private boolean pageLoaded = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        int btnSize = DDUtils.dpToPxRounded(44f);

        // A saved bundle takes precedence over the intent on re-creation. Only the saved path
        // reads ALLOW_ZOOM; when starting from the intent, _allowZoom stays true.
        if (icicle != null) {
            _url = icicle.getString(URL_KEY);
            _allowZoom = icicle.getBoolean(ALLOW_ZOOM, true);
            _html = icicle.getString(HTML);
            _controls = (EnumSet<InAppBrowserControls>) icicle.get(CONTROLS);
        } else {
            _url = getIntent().getStringExtra(URL_KEY);
            _html = getIntent().getStringExtra(HTML);
            _controls = (EnumSet<InAppBrowserControls>) getIntent().getSerializableExtra(CONTROLS);
        }

        // Null or empty controls fall back to a header only. Example: EnumSet.of(SLIDE_ANIMATION)
        // gives the animation without a header, while an intent with no CONTROLS extra gives just
        // HEADER.
        if(_controls == null || _controls.isEmpty()) {
            _controls = EnumSet.of(InAppBrowserControls.HEADER);
        }

        if (_controls.contains(InAppBrowserControls.SLIDE_ANIMATION)) {
            // Swaps in the slide_in_from_top and scale_shrink animations for the opening
            // transition.
            overridePendingTransition(R.anim.slide_in_from_top, R.anim.scale_shrink);
        }

        RelativeLayout.LayoutParams viewGroupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView = new RelativeLayout(this);
        contentView.setId(DDUtils.generateViewId());
        contentView.setLayoutParams(viewGroupParams);

        RelativeLayout header = null;
        if (_controls.contains(InAppBrowserControls.HEADER)) {
            // The header is the 44 dp button size plus 6 dp, 50 dp in all; the logo below is
            // centered at 110 by 44 dp.
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, btnSize+DDUtils.dpToPxRounded(6f));
            header = new RelativeLayout(this);
            header.setId(DDUtils.generateViewId());
            header.setLayoutParams(headerParams);
            header.setBackgroundColor(Color.WHITE);
            contentView.addView(header);

            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(110f), btnSize);
            logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            WALogo logo = new WALogo(this, Color.BLACK, WASettings.WA_COLOR_MAGENTA);
            logo.setId(DDUtils.generateViewId());
            logo.setLayoutParams(logoParams);
            logo.setPadding(DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10));
            header.addView(logo);
        }

        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Added before the web view, so it is drawn beneath the transparent web view until
        // onPageFinished hides it.
        indicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        _indicatorView = new WAActivityIndicatorView(this);
        _indicatorView.setId(DDUtils.generateViewId());
        _indicatorView.setLayoutParams(indicatorParams);
        contentView.addView(_indicatorView);

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // header is non-null exactly when HEADER is present, so this check guards header.getId().
        if (_controls.contains(InAppBrowserControls.HEADER))
            webViewParams.addRule(RelativeLayout.BELOW, header.getId());
        _webView = new WAWebView(this);
        _webView.setId(DDUtils.generateViewId());
        _webView.setLayoutParams(webViewParams);
        _webView.setBackgroundColor(Color.TRANSPARENT);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setBuiltInZoomControls(false);
        _webView.setWebChromeClient(new WebChromeClient());
        _webView.setWebViewClient(new WAWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load the URL itself. After the first page,
                // WALinkHandler decides, and a true result stops the web view from navigating.
                if (!pageLoaded) {
                    return false;
                }

                return WALinkHandler.handleLinkWithoutSharing(url, WAViewControllerSlipper.this.getController(), WAViewControllerSlipper.this, true);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the development environment answers HTTP auth challenges, using the
                // RemoteEnvironment credentials; otherwise the request is cancelled.
                if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
                    handler.proceed(RemoteEnvironment.HTTP_AUTH_USER, RemoteEnvironment.HTTP_AUTH_PASSWORD);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                _indicatorView.setVisibility(View.INVISIBLE);

                // check if the current url must be scaled.
                if (DDUtils.hasContent(_url) && _url.contains("/imgdb/")) {
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    // Converts the screen width to dp; the compound division truncates to int, so
                    // 1080 px at density 2.625 gives 411. The script then sets the body zoom to
                    // 411 divided by the page's scroll width, so the image spans the screen.
                    dm.widthPixels /= dm.density;

                    _webView.loadUrl("javascript:var scale = " + dm.widthPixels + " / document.body.scrollWidth; document.body.style.zoom = scale;");
                }

                // Becomes true after the first load completes and stays true for later pages.
                pageLoaded = true;
            }
        });
        contentView.addView(_webView);

        setContentView(contentView);
        createStatusBar();
        loadUrl();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Mirrors the keys read in onCreate; the EnumSet is stored as a Serializable.
        outState.putString(URL_KEY, _url);
        outState.putBoolean(ALLOW_ZOOM, _allowZoom);
        outState.putString(HTML, _html);
        outState.putSerializable(CONTROLS, _controls);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WAGoogleAnalytics.trackView("Slipper");
    }

    @Override
    protected void onPause() {
        super.onPause();
        _webView.onPause();
        // pauseTimers pauses JavaScript timers for every web view in the process; onResume resumes
        // them before resuming this view.
        _webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _webView.resumeTimers();
        _webView.onResume();
    }

    protected void loadUrl() {
        // A URL wins over HTML; with neither, nothing loads and the spinner stays visible.
        if (DDUtils.hasContent(_url)) {

            // wrap image urls into an HTML page so the image can be scaled to the screen width.
            if (_url.contains("/imgdb/")) {
                String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<title>Untitled Document</title>\n<style type=\"text/css\">\nbody {\n\tmargin-left: 0px;\n\tmargin-top: 0px;\n\tmargin-right: 0px;\n\tmargin-bottom: 0px;\n}\n</style>\n</head>\n\n<body>\n<img src=\"" + TextUtils.htmlEncode(_url) + "\" /></img>\n</body>\n</html>";
                // htmlEncode escapes the URL so it cannot break out of the src attribute. With a
                // null base URL the page is treated as about:blank, and the absolute image URL
                // still loads.
                _webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
            } else {
                _webView.loadUrl(_url);
            }
        } else if (DDUtils.hasContent(_html)) {
            // Relative links in the HTML resolve against WA_BASE_URL_STRING; a null MIME type
            // makes the web view default to text/html.
            _webView.loadDataWithBaseURL(WASettings.WA_BASE_URL_STRING, _html, null, "UTF-8", null);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is detached from its parent before destroy, as WebView.destroy requires.
        contentView.removeView(_webView);
        _webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back always closes through closeSlipper, so the exit animation matches the opening one.
        closeSlipper();
    }

    private void closeSlipper() {
        finish();
        if (_controls.contains(InAppBrowserControls.SLIDE_ANIMATION)) {
            // Called right after finish to replace the exit transition: this screen slides out to
            // the top, and the screen beneath gets no entry animation.
            overridePendingTransition(0, R.anim.slide_out_to_top);
        }
    }
}
