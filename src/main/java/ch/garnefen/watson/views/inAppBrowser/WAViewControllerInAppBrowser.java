/*
 * Browser screen that loads one URL, taken from saved state or else the launching intent, into a
 * web view under a white header with a logo and an optional button that closes the screen. URLs
 * containing /imgdb/ are wrapped in a minimal HTML page around the image, then scaled to the
 * screen width once loaded. The pageLoaded flag, shared by the web view callbacks and reload, lets
 * the first load run inside the web view and hands later link taps to the link handler. A host
 * lookup failure swaps in a cleaner page and an offline screen whose reload button restarts
 * loading.
 */
package ch.garnefen.watson.views.inAppBrowser;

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
import android.widget.Button;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.util.WAWebViewClient;
import ch.garnefen.watson.views.customViews.WAActivityIndicatorView;
import ch.garnefen.watson.views.customViews.WALogo;
import ch.garnefen.watson.views.customViews.WAOfflineScreen;

public class WAViewControllerInAppBrowser extends DDViewController {

    /**
     * Key for the URL to show, used both as the intent extra and as the saved-state entry.
     */
    public static final String URL_KEY   = "URL_KEY";

    /**
     * Key for the flag that adds the header button; it defaults to false when absent.
     */
    public static final String HAS_CONTINUE_BUTTON   = "HAS_CONTINUE_BUTTON";

    /**
     * False until a page finishes; while false, navigation stays inside the web view instead of
     * going to the link handler.
     */
    private boolean pageLoaded = false;
    private boolean _hasContinueButton = false;

    private RelativeLayout   _contentView;
    private WAWebView        _webView;
    private String           _url;
    private WAActivityIndicatorView _indicatorView;
    private WAOfflineScreen _offlineScreen;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pixel height for 44 dp; the header adds 6 dp to it and the logo uses it as its height.
        final int splashToolBarHeight = DDUtils.dpToPxRounded(44);
        // Get params

        if (savedInstanceState != null) {
            // Saved state wins over the intent, so a recreated screen keeps the URL it was
            // showing.
            _url = savedInstanceState.getString(URL_KEY);
            _hasContinueButton = savedInstanceState.getBoolean(HAS_CONTINUE_BUTTON, false);
        } else {
            _url = getIntent().getStringExtra(URL_KEY);
            _hasContinueButton = getIntent().getBooleanExtra(HAS_CONTINUE_BUTTON, false);
        }

        // contentView
        RelativeLayout.LayoutParams paramsContentView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Root view whose children end up in the order header, indicator, web view, which the
        // offline screen's insert index depends on.
        _contentView = new RelativeLayout(this);
        _contentView.setId(R.id.inappbrowser_contentview);
        _contentView.setLayoutParams(paramsContentView);

        // Header
        RelativeLayout.LayoutParams paramsLoginForm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, splashToolBarHeight + DDUtils.dpToPxRounded(6));
        RelativeLayout header = new RelativeLayout(this);
        header.setId(R.id.inappbrowser_header);
        header.setLayoutParams(paramsLoginForm);
        header.setBackgroundColor(Color.WHITE);
        _contentView.addView(header);

        // Logo
        RelativeLayout.LayoutParams paramsLogo = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(110), splashToolBarHeight);
        paramsLogo.addRule(RelativeLayout.CENTER_IN_PARENT);
        WALogo logo = new WALogo(this, Color.BLACK, WASettings.WA_COLOR_MAGENTA);
        logo.setId(R.id.inappbrowser_logo);
        logo.setLayoutParams(paramsLogo);
        logo.setPadding(DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10));

        header.addView(logo);

        // Button
        if (_hasContinueButton) {
            // Text-only button at the header's right edge; tapping it just finishes the screen.
            RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            Button buttonNext = new Button(this);
            buttonNext.setId(DDUtils.generateViewId());
            buttonNext.setText(Translate.translate("next"));
            buttonNext.setTypeface(Skin.FontGudeaBold());
            buttonNext.setTextSize(16);
            buttonNext.setTextColor(WASettings.WA_COLOR_MAGENTA);
            buttonNext.setBackgroundColor(0);

            paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsButton.addRule(RelativeLayout.CENTER_VERTICAL);
            buttonNext.setLayoutParams(paramsButton);
            header.addView(buttonNext);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // IndicatorView
        RelativeLayout.LayoutParams paramsView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsView.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Centered spinner added before the web view, so it sits beneath it and shows through the
        // web view's transparent background until a page finishes or fails.
        _indicatorView = new WAActivityIndicatorView(this);
        _indicatorView.setId(DDUtils.generateViewId());
        _indicatorView.setLayoutParams(paramsView);
        _contentView.addView(_indicatorView);

        // WebView
        RelativeLayout.LayoutParams paramsWebView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The header's id is set before this rule, so the web view resolves to the area below it.
        paramsWebView.addRule(RelativeLayout.BELOW, header.getId());
        _webView = new WAWebView(this);
        _webView.setId(R.id.inappbrowser_webview);
        _webView.setLayoutParams(paramsWebView);
        _webView.setBackgroundColor(0x00000000);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.setWebChromeClient(new WebChromeClient());
        _webView.setWebViewClient(new WAWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Before the first page finishes this returns false and the web view follows
                // redirects itself; afterwards the link handler decides, and the && skips calling
                // it at all while pageLoaded is false.
                return pageLoaded && WALinkHandler.handleLinkWithoutSharing(url, getController(), WAViewControllerInAppBrowser.this, true);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only development builds answer HTTP auth challenges with the fixed credentials;
                // every other environment falls back to the default handling.
                if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
                    handler.proceed(RemoteEnvironment.HTTP_AUTH_USER, RemoteEnvironment.HTTP_AUTH_PASSWORD);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (errorCode == -2) { // -2: host lookup failed, e.g. no internet connection
                    // Resetting pageLoaded and loading the local asset replaces the web view's own
                    // error page before the offline screen is shown over it.
                    pageLoaded = false;
                    if (_webView != null) {
                        _webView.loadUrl("file:///android_asset/webviewcleaner.html");
                    }
                    showOfflineScreen();
                    _indicatorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // hide indicator
                _indicatorView.setVisibility(View.INVISIBLE);
                // Only image pages are zoomed; other pages keep their own layout.
                if (DDUtils.hasContent(_url) && _url.contains("/imgdb/")) {
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    // Converts the width to dp in a local copy of the metrics. For example, 1080
                    // px at density 3.0 gives 360, and an image page with scrollWidth 720 then
                    // gets zoom 0.5.
                    dm.widthPixels = (int) (dm.widthPixels / dm.density);
                    _webView.loadUrl("javascript:var scale = "+dm.widthPixels+" / document.body.scrollWidth; document.body.style.zoom = scale;");
                }
                // Set last, so every link followed after this point goes through the link handler.
                pageLoaded = true;
            }
        });

        _contentView.addView(_webView);

        setContentView(_contentView);
        createStatusBar();

        // load url
        loadUrl();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the same keys that onCreate reads back, before super saves the view state.
        savedInstanceState.putString(URL_KEY, _url);
        savedInstanceState.putBoolean(HAS_CONTINUE_BUTTON, _hasContinueButton);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view each time the screen becomes visible, not only when it is created.
        WAGoogleAnalytics.trackView("InAppBrowser");
    }

    @Override
    protected void onPause() {
        super.onPause();
        _webView.onPause();
        // pauseTimers pauses JavaScript timers for all web views in the process, so onResume must
        // call resumeTimers to undo it.
        _webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timers are resumed before the web view itself, mirroring the pause order in reverse.
        _webView.resumeTimers();
        _webView.onResume();
    }

    protected void loadUrl() {
        // When _url has no content, nothing is loaded and only the header and spinner remain.
        if (DDUtils.hasContent(_url)) {
            if (_url.contains("/imgdb/")) {
                // image URLs are wrapped in a minimal HTML page
                String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                        "<head>\n" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                        "<title>Untitled Document</title>\n" +
                        "<style type=\"text/css\">\n" +
                        "body {\n" +
                        "\tmargin-left: 0px;\n" +
                        "\tmargin-top: 0px;\n" +
                        "\tmargin-right: 0px;\n" +
                        "\tmargin-bottom: 0px;\n" +
                        "}\n" +
                        "</style>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" +
                        "<img src=\"" + TextUtils.htmlEncode(_url) + "\" /></img>\n" +
                        "</body>\n" +
                        "</html>";

                // htmlEncode escapes quotes and angle brackets so the URL cannot break out of the
                // src attribute; with a null base URL the HTML string is loaded directly.
                _webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
            } else {
                // Any other URL is loaded as is, and its redirects stay in the web view until
                // pageLoaded turns true.
                _webView.loadUrl(_url);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the web view first keeps it out of the view hierarchy while it is torn down.
        _contentView.removeView(_webView);
        _webView.destroy();
    }

    private void showOfflineScreen() {
        // Built on the first failure and reused; later failures only reopen it.
        if (_offlineScreen == null) {
            // offlineContainer
            RelativeLayout.LayoutParams paramsOffline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            _offlineScreen = new WAOfflineScreen(this, WAOfflineScreen.TYPE.STORY);
            _offlineScreen.setId(DDUtils.generateViewId());
            _offlineScreen.setLayoutParams(paramsOffline);
            _offlineScreen.btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reload();
                }
            });
            // Index 3 comes after the header, indicator and web view, so the offline screen is
            // drawn above all of them.
            _contentView.addView(_offlineScreen, 3);
        }
        _offlineScreen.open();
    }
    private void hideOfflineScreen() {
        if (_offlineScreen != null)
            _offlineScreen.close();
    }
    /**
     * Clearing pageLoaded again keeps the retried load's redirects inside the web view.
     */
    private void reload() {
        hideOfflineScreen();
        pageLoaded = false;
        loadUrl();
    }
}
