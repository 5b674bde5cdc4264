package ch.garnefen.watson.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAController;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class WALinkHandler {

    public static void showGallery(String urlString, WAController controller, Activity context) {
        Uri uri = Uri.parse(urlString);
        String galleryId;
        int currentSlideIndex = 0;
        try {
            // A missing or undecodable id makes the decode throw. The method then returns without
            // opening a gallery.
            galleryId = URLDecoder.decode(uri.getQueryParameter("id"), "utf-8");
        } catch (Exception e) {
            return;
        }

        try {
            // The slide index is optional. If it is absent or not an integer, the exception is
            // ignored and 0 is used.
            currentSlideIndex = Integer.parseInt(URLDecoder.decode(uri.getQueryParameter("slide_index"), "utf-8"));
        } catch (Exception e) {
        }

        controller.openGalleryByGalleryId(galleryId, context, currentSlideIndex);
    }

    private static void loadFacebookUrl(String actionURL, Activity context) {
        // The Facebook app is checked by package name; when it is missing, the user gets a
        // translated alert and no intent is started.
        if (DDUtils.isAppInstalled(context, "com.facebook.katana")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionURL));
            context.startActivity(browserIntent);
        }
        else {
            DDUtils.makeAlert(context, Translate.translate("facebook_not_installed"));
        }
    }

    public static boolean handleLinkWithoutSharing (String linkUrl, WAController controller, Activity context, boolean openLinksExternally) {
        // Passes -1 as the story id, for callers that have no story.
        return handleLink(linkUrl, controller, context, -1, openLinksExternally);
    }

    public static boolean handleLink (String linkUrl, WAController controller, Activity context, int gaStoryId) {
        return handleLink(linkUrl, controller, context, gaStoryId, false);
    }

    public static boolean handleLink(String linkUrl, WAController controller, Activity context, int gaStoryId, boolean openLinksExternally) {

        // A null link returns false, meaning it was not handled.
        if (linkUrl != null) {

            /*
            ** Development mode: remove file:// protocol
            */
            if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT && linkUrl.startsWith("file://")) {
                linkUrl = linkUrl.replace("file://", "");
            }

            /*
            ** watson:// protocol
            */
            if(linkUrl.startsWith("watson:"))  {
               WAJavaScriptBridge.performJavaScriptBridge(linkUrl, controller, context, gaStoryId);
            }

            /*
            ** whatsapp:// protocol
            */
            else if (linkUrl.startsWith("whatsapp:")) {
                WASharing.shareToWhatsApp(linkUrl, context);
            }

            /*
            ** Facebook
            */
            else if (linkUrl.startsWith("fb:")) {
                loadFacebookUrl(linkUrl, context);
            }

            /*
            ** watson story or tag interception
            */
            else if (controller.evilCatchStoryOrTagMethod(context, linkUrl, true)) {
                return true;
            }

            /*
            ** http:// protocol
            */
            else {

                /*
                ** watson URLs are not handled here. Other URLs open externally
                ** or in the in app browser.
                */
                URL actionUrl = null;
                try {
                    actionUrl = new URL(linkUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // A malformed URL or a watson host returns false, so the caller keeps handling the
                // link itself. For example, a link that fails to parse as a URL is not opened
                // anywhere.
                if (actionUrl == null || isWatsonUrl(actionUrl)) {
                    return false;
                }
                else if (openLinksExternally && context != null){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    context.startActivity(browserIntent);
                    return true;
                }
                else {
                    controller.openInAppBrowserWithUrlString(context, linkUrl);
                }

            }
            // The watson:, whatsapp:, fb: and in-app browser branches all end here and report the
            // link as handled.
            return true;
        }
        return false;
    }

    public static boolean isWatsonUrl(URL actionUrl) {
        String watsonBaseUrl = WASettings.WA_BASE_URL.getHost();
        String replaceString = actionUrl.getProtocol() + "://";
        watsonBaseUrl = watsonBaseUrl.replace(replaceString, "");
        watsonBaseUrl = watsonBaseUrl.replace("www." ,"");
        String baseUrl = watsonBaseUrl;
        return actionUrl.getHost().contains(baseUrl);
    }
}
