/*
 * Persists cookies to storage each time a page finishes loading, using the process-wide
 * CookieSyncManager.
 */
package ch.garnefen.watson.util;

import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WAWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Persist cookies once the page has finished loading
        CookieSyncManager cookieSyncManger = CookieSyncManager.getInstance();

        // Sync is skipped if no instance is returned.
        if(cookieSyncManger != null) {
            cookieSyncManger.sync();
        }
    }
}
