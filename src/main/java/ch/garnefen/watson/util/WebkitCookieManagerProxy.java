package ch.garnefen.watson.util;

import android.webkit.WebView;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cookie handler for HttpURLConnection that keeps its cookies in the WebView cookie
 * store, so native requests and web views share one session.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    private final android.webkit.CookieManager webkitCookieManager;

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
        webkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    /**
     * Stores every Set-Cookie header of a response under the request URL.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            String headerKey = entry.getKey();
            if (headerKey == null || !(headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie"))) {
                continue;
            }
            for (String headerValue : entry.getValue()) {
                setCookie(url, headerValue);
            }
        }
    }

    /**
     * Adds the stored cookies for the URL as a Cookie header; none are added when none are stored.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        Map<String, List<String>> res = new HashMap<String, List<String>>();
        String cookie = getCookies(uri.toString());
        if (cookie != null) {
            res.put("Cookie", Collections.singletonList(cookie));
        }
        return res;
    }

    public void setCookie(String url, String cookie) {
        webkitCookieManager.setCookie(url, cookie);
    }

    /**
     * The cookies for the URL as one "name=value; name2=value2" string, or null.
     */
    public String getCookies(String url) {
        return webkitCookieManager.getCookie(url);
    }

    public void removeExpiredCookies() {
        webkitCookieManager.removeExpiredCookie();
    }

    public void removeSessionCookie() {
        webkitCookieManager.removeSessionCookie();
    }

    public void removeAllCookie() {
        webkitCookieManager.removeAllCookie();
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        webkitCookieManager.setAcceptThirdPartyCookies(webView, accept);
    }
}
