/*
 * Prepares a Twitter share. With the Twitter app installed, it fits the text, an optional image
 * and the link into 140 characters and writes them into the caller's intent. Without the app, it
 * opens the web share page and tracks the share itself. invoke must run before getText and
 * isShallAbort are read, because it sets both. shallAbort true tells the caller the share is
 * already done and no chooser should open.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import ch.garnefen.watson.controller.WAController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WATwitterSharing {

    /**
     * play store id der App
     */
    public static final String SHARER_TWITTER_APP_PACKAGE = "com.twitter.android";

    /**
     * konstante für die länge eines links bei twitter
     */
    private static final int TWITTER_LINK_LENGTH = 30;

    /**
     * konstante für die länge eines bild links bei twitter
     */
    private static final int TWITTER_IMAGE_LINK_LENGTH = 20;

    /**
     * konstante für die maximale twitter story länge
     */
    private static final int TWITTER_MAX_LENGTH = 140;

    /**
     * Filled with the URL-encoded link first and the URL-encoded text second.
     */
    public static final String SHARE_URL_TWITTER = "http://twitter.com/share?url=%1$s&text=%2$s&related=example_account&via=example_account";

    private String serviceType;
    private String shareText;
    private String shareLink;
    private Uri shareImageUri;
    private Intent intent;
    private String text;
    private PackageManager packageManager;
    private boolean shallAbort;

    public WATwitterSharing(String serviceType, String shareText, String shareLink, Uri shareImageUri, Intent intent, String text, PackageManager packageManager) {
        this.serviceType = serviceType;
        this.shareText = shareText;
        this.shareLink = shareLink;
        this.shareImageUri = shareImageUri;
        this.intent = intent;
        this.text = text;
        this.packageManager = packageManager;
    }

    public String getText() {
        return text;
    }

    public boolean isShallAbort() {
        return shallAbort;
    }

    public WATwitterSharing invoke(WAController controller, Activity context, int story_id_int, WASharing waSharing) {
        shallAbort = false;

        boolean hasTwitterInstalled = false;
        try {
            packageManager.getApplicationInfo(SHARER_TWITTER_APP_PACKAGE, 0);
            hasTwitterInstalled = true;
        } catch (PackageManager.NameNotFoundException ignore) {
        }


        if (hasTwitterInstalled) {
            int imageLinkLength = 0;
            // wenn neben dem text noch platz für link und bild link ist, soll das bild angehängt werden
            if (((TWITTER_MAX_LENGTH - TWITTER_LINK_LENGTH - TWITTER_IMAGE_LINK_LENGTH) >= text.length()) && shareImageUri != null) {
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
                imageLinkLength = TWITTER_IMAGE_LINK_LENGTH;
            } else {
                intent.setType("text/plain");
            }
            // The limit is 110 characters without an image and 90 with one; since an image is only
            // attached to text that already fits, only imageless text gets cut.
            int maxStoryLength = TWITTER_MAX_LENGTH - TWITTER_LINK_LENGTH - imageLinkLength;
            if (maxStoryLength < text.length()) {
                // wenn der text irgend wie zu lange ist muss der text reduziert werden
                int diff = maxStoryLength - 5;
                // Cuts the text to maxStoryLength minus 5 and adds "...". Example: 120 characters
                // with no image become 105 plus "..." = 108, followed by a space and the link.
                text = text.substring(0, diff) + "...";
            }
            if (DDUtils.hasContent(shareLink)) {
                text += " " + shareLink;
            }


            // Restricts the intent to the Twitter app package.
            intent.setPackage(SHARER_TWITTER_APP_PACKAGE);
            // Fügt den Text hinzu

            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            try {
                // The web path encodes the original shareText, not a shortened one. text stays
                // unchanged, so getText then returns the caller's text.
                controller.openInAppBrowserWithUrlString(context, String.format(SHARE_URL_TWITTER, URLEncoder.encode(shareLink, "utf-8"), URLEncoder.encode(shareText, "utf-8")), false);
                waSharing.trackShare(serviceType, text, story_id_int);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            shallAbort = true;
        }
        return this;
    }
}
