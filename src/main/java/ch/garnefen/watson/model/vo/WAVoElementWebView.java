/*
 * Holds a web element's parsed settings together with the live WAWebView and the cell hosting it,
 * and ties their lifetime together. jsonToVo builds the settings. removeWebViewFromSuperView
 * detaches the view but keeps it, destroyWebView detaches and releases it, and onPause/onResume
 * forward lifecycle calls while a view exists.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellWebView;

import org.json.JSONObject;

public class WAVoElementWebView {

    public String url;
    public String html;
    public String baseURL;
    public boolean scalesPageToFit;
    public boolean openLinksExternal;

    public WAWebView webView;
    public WAFrontSubCellWebView webViewHolder;


    /**
     * Returns null for null input; url is read from the "external_link" key.
     */
    public static WAVoElementWebView jsonToVo(JSONObject jsonObject) {
        WAVoElementWebView vo = null;

        if(jsonObject != null){
            vo = new WAVoElementWebView();
            vo.url = DDUtils.getStringParam(jsonObject, "external_link");
            vo.html = DDUtils.getStringParam(jsonObject, "html");
            vo.baseURL = DDUtils.getStringParam(jsonObject, "baseURL");
            vo.scalesPageToFit = DDUtils.getBooleanValue(jsonObject, "scalesPageToFit");
            vo.openLinksExternal = DDUtils.getBooleanValue(jsonObject, "openLinksExternal");
        }

        return vo;
    }


    public void removeWebViewFromSuperView() {
        if (webView != null) {
            // Clearing the client before detaching stops it getting callbacks for a view that is
            // off screen; the WAWebView itself is kept, so it can be reattached.
            webView.setWebViewClient(null);

            if (webViewHolder != null) {
                webViewHolder.removeView(webView);
                webViewHolder = null;
            }
        }
    }

    public WAFrontSubCellWebView getSuperView() {
        return webViewHolder;
    }

    /**
     * Runs the same detach steps as removeWebViewFromSuperView, then destroys and nulls the view,
     * so later calls here and in onPause/onResume do nothing.
     */
    public void destroyWebView() {
        if (webView != null) {

            webView.setWebViewClient(null);
            if (webViewHolder != null) {
                webViewHolder.removeView(webView);
                webViewHolder = null;
            }
            webView.destroy();
            webView = null;
        }
    }

    public void onPause() {
        if(webView != null){
            webView.onPause();
        }
    }

    public void onResume() {
        if(webView != null){
            webView.onResume();
        }
    }

}
