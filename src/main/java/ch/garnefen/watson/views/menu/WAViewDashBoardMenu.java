package ch.garnefen.watson.views.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.util.WAWebViewClient;
import ch.garnefen.watson.views.customViews.WAFallbackDashboard;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * "Mein watson": for a user with a session the dashboard web page, for anyone else the anonymous
 * dashboard (feedback, register, login). Opened with a message (an action that needs a login),
 * a user without session gets the not-logged-in screen instead. On pads it is the slide-in
 * panel of the menu; on phones WAViewControllerDashBoard shows it as its screen, without a
 * delegate, and is finished where the panel would be closed.
 */
@SuppressLint("ViewConstructor")
public class WAViewDashBoardMenu extends RelativeLayout {

    /**
     * Request codes of the login and sign-up screens started from here. Not 0, which the front
     * keeps for the story screen.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_SIGN_UP = 2;

    private Activity _activity;
    private WAController _controller;
    private WeakReference<WaMenuDelegate> _weakDelegate;

    private WAWebView _webView;
    private WAFallbackDashboard _fallbackDashboard;
    /**
     * While false, link taps are not intercepted, so the first load and its redirects stay inside
     * the web view.
     */
    private boolean _pageLoaded = false;

    public WAViewDashBoardMenu(Activity activity, WAController controller, WaMenuDelegate delegate) {
        super(activity);
        _activity = activity;
        _controller = controller;
        _weakDelegate = new WeakReference<WaMenuDelegate>(delegate);
        setBackgroundColor(Color.WHITE);
        // Taps on the panel itself must not fall through to the backdrop, which closes the menus.
        setClickable(true);
    }

    /**
     * Shows the content that fits the session; a message marks an open caused by an action that
     * needs a login.
     */
    public void openDashboard(String offlineMessage) {
        if (_controller.getSessionUser() != null) {
            showWebDashboard();
        } else {
            showFallbackDashboard(DDUtils.hasContent(offlineMessage));
        }
    }

    public void onPause() {
        if (_webView != null) {
            _webView.onPause();
        }
    }

    public void onResume() {
        if (_webView != null) {
            _webView.onResume();
        }
    }

    /**
     * A finished login or sign-up started here shows the dashboard of the new session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_LOGIN || requestCode == REQUEST_SIGN_UP) && resultCode == Activity.RESULT_OK) {
            openDashboard(null);
        }
    }

    private void close() {
        WaMenuDelegate delegate = _weakDelegate.get();
        if (delegate != null) {
            delegate.closeDashBoard(null);
        } else {
            _activity.finish();
        }
    }

    private void showWebDashboard() {
        if (_fallbackDashboard != null) {
            removeView(_fallbackDashboard);
        }
        if (_webView == null) {
            _webView = new WAWebView(_activity);
            _webView.setId(DDUtils.generateViewId());
            _webView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.setWebChromeClient(new WebChromeClient());
            _webView.setWebViewClient(new WAWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    String path = Uri.parse(url).getPath();
                    if (path != null && path.startsWith(WASettings.WA_LOGOUT_URL)) {
                        _controller.logout(_activity, null, new Runnable() {
                            @Override
                            public void run() {
                                openDashboard(null);
                            }
                        });
                        return true;
                    }
                    // Story and tag links open natively, other hosts in the browser; other pages
                    // of the site stay in the dashboard.
                    return _pageLoaded && WALinkHandler.handleLinkWithoutSharing(url, _controller, _activity, false);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    _pageLoaded = true;
                }
            });
        }
        if (_webView.getParent() == null) {
            addView(_webView);
        }
        URL url = DDUtils.createUrlRelativeToBaseUrl(WASettings.WA_DASHBOARD_URL);
        if (url != null) {
            _pageLoaded = false;
            _webView.loadUrl(url.toString());
        }
    }

    private void showFallbackDashboard(boolean notLoggedInScreen) {
        if (_webView != null) {
            removeView(_webView);
        }
        if (_fallbackDashboard == null) {
            _fallbackDashboard = new WAFallbackDashboard(_activity);
            _fallbackDashboard.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            _fallbackDashboard.setUserInputOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _controller.presentUserInputFormModal(_activity);
                }
            });
            _fallbackDashboard.setRegisterOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _controller.showSignUpScreen(_activity, REQUEST_SIGN_UP);
                }
            });
            _fallbackDashboard.setLoginOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _controller.showLoginScreen(_activity, REQUEST_LOGIN);
                }
            });
            _fallbackDashboard.setNotLoggedInClosedCallback(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        }
        if (_fallbackDashboard.getParent() == null) {
            addView(_fallbackDashboard);
        }
        _fallbackDashboard.setNotLoggedInScreen(notLoggedInScreen);
    }
}
