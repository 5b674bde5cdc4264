/*
 * Shows the page named by the launching intent's "url" extra in an in-app WebView, with a grey
 * toolbar of back, forward, reload, open-in-browser and close buttons along the bottom. Before
 * anything loads, it copies the cookies held by the shared HTTPConnection into the WebView cookie
 * store so the page shares that session. The private WebViewClient reads the button fields to
 * enable or disable them as pages start and finish loading. An empty URL ends the activity at
 * once, and no layout is built.
 */
package com.velrolia.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class AditionActivity extends Activity {
    private WebView wv;
    /**
     * The two ids let the RelativeLayout rule on the WebView refer to the toolbar; they only need
     * to differ within this container.
     */
    public static final int WEBVIEW_ID = 100;
    public static final int CONTROLS_ID = 101;
    private ImageButton back;
    private ImageButton forward;
    private ImageButton reload;
    private ImageButton openInBrowser;
    private ImageButton cancel;

    private String url;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty string is handled just below. The same value is reused later by the
        // open-in-browser button.
        url = getIntent().getExtras().getString("url");

        Log.d("url:"+url);

        // For an empty url, finish() is called and no content view is set, so nothing is shown.
        if (url.length()==0) {
            Log.d("url is not set");
            finish();
        } else {

            RelativeLayout container = new RelativeLayout(this);

            // sync cookies with web view
            CookieSyncManager.createInstance(this);

            //sync cookies of http connector with web view
            List<Cookie> cookies = HTTPConnection.getInstance().cookies;
            // Copies the shared HTTP connection's cookies into the WebView cookie store so the
            // page sees the same session. Name, value, domain and the secure flag are carried
            // over; path and expiry are dropped.
            for (Cookie c : cookies) {
                // For example, a secure cookie sid=abc for domain .host becomes "sid=abc;
                // domain=.host; secure" and is stored under the URL ".host".
                String cookieString = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
                if (c.isSecure()) {
                    cookieString += "; secure";
                }
                CookieManager.getInstance().setCookie(c.getDomain(), cookieString);
            }
            // sync() asks for the copied cookies to be written now, and startSync() keeps the
            // manager syncing after that.
            CookieSyncManager.getInstance().sync();
            CookieSyncManager.getInstance().startSync();

            //web view
            wv = new WebView(this);
            wv.setId(WEBVIEW_ID);
            // The custom client keeps link navigation inside this WebView and updates the toolbar
            // buttons on page events.
            wv.setWebViewClient(new AditionWebViewClient());
            wv.getSettings().setBuiltInZoomControls(true);
            // Overview mode together with a wide viewport makes wide pages start zoomed out to fit
            // the screen width, and the zoom settings let the user zoom back in.
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setSupportZoom(true);
            wv.getSettings().setUseWideViewPort(true);
            wv.loadUrl(url);
            // With both ALIGN_PARENT_TOP and ABOVE set, the WebView is stretched from the top edge
            // down to the toolbar, whatever the WRAP_CONTENT height says.
            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            webViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // RelativeLayout resolves this id at layout time, so the toolbar can be added after
            // the WebView.
            webViewLayoutParams.addRule(RelativeLayout.ABOVE, CONTROLS_ID);
            wv.setLayoutParams(webViewLayoutParams);
            container.addView(wv);

            // controls
            LinearLayout controlsContainer = new LinearLayout(this);
            controlsContainer.setId(CONTROLS_ID);
            controlsContainer.setOrientation(LinearLayout.HORIZONTAL);
            controlsContainer.setBackgroundColor(Color.LTGRAY);

            // back button
            back = new ImageButton(this);
            back.setImageBitmap(FileUtil.stringToBitmap(Assets.getBack2xpng()));
            // The size is in raw pixels, not density-scaled units, so each button has the same
            // pixel size on every screen density.
            back.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    wv.goBack();
                }
            });
            controlsContainer.addView(back);

            // forward button
            forward = new ImageButton(this);
            forward.setImageBitmap(FileUtil.stringToBitmap(Assets.getForward2xpng()));
            forward.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
            forward.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    wv.goForward();
                }
            });
            controlsContainer.addView(forward);

            // reload button
            reload = new ImageButton(this);
            reload.setImageBitmap(FileUtil.stringToBitmap(Assets.getReload2xpng()));
            reload.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
            reload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    wv.reload();
                }
            });
            controlsContainer.addView(reload);

            // open in browser button
            openInBrowser = new ImageButton(this);
            openInBrowser.setImageBitmap(FileUtil.stringToBitmap(Assets.getOpenbrowser2xpng()));
            openInBrowser.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
            openInBrowser.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This opens the url from the intent, not the page currently shown after any
                    // in-app navigation.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
            controlsContainer.addView(openInBrowser);

            // cancel button
            cancel = new ImageButton(this);
            cancel.setImageBitmap(FileUtil.stringToBitmap(Assets.getClose2xpng()));
            cancel.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            controlsContainer.addView(cancel);

            RelativeLayout.LayoutParams controlsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The toolbar is pinned to the bottom, and the WebView's ABOVE rule fills the space
            // that remains.
            controlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            controlsContainer.setLayoutParams(controlsLayoutParams);

            // set container
            container.addView(controlsContainer);

            // Android accepts window features only before setContentView; calling this after it
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(container);
        }
    }

    private class AditionWebViewClient extends WebViewClient {

        /**
         * Returning false lets this WebView load every link itself instead of handing it to
         * another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Reload and open-in-browser stay disabled while a page loads and are enabled again in
            // onPageFinished.
            reload.setEnabled(false);
            openInBrowser.setEnabled(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            openInBrowser.setEnabled(true);
            reload.setEnabled(true);
            // Back and forward follow the WebView history; until the first page finishes, both
            // stay enabled.
            back.setEnabled(view.canGoBack());
            forward.setEnabled(view.canGoForward());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This only delegates to the default handling and does not change any button state.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
