/*
 * Turns a share request for one service type into an Android intent, an in-app browser page or an
 * HTML mail. The entry points are shareFromWebView and onLoadShareImageWithServiceType. They may
 * first download the share image, scale it to 512 px and save it as a JPEG file on external
 * storage. The flow then goes on to onShareWithServiceType, which dispatches to Facebook, Twitter
 * via WATwitterSharing, Google+, mail, or the system chooser. Every path except mail ends in
 * trackShare, which hands a "share.sharing" event to the shared Collector.
 */
package ch.garnefen.watson.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;

import ch.garnefen.watson.controller.WAController;

import com.dudagroup.collector.Collector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class WASharing {

    public static final String SHARER_FACEBOOK = "facebook";
    public static final String SHARER_TWITTER = "twitter";
    public static final String SHARER_GOOGLE = "google_plus";
    public static final String SHARER_MAIL = "sharer_mail";

    /**
     * play store id der App
     */
    public static final String SHARER_GOOGLE_APP_PACKAGE = "com.google.android.apps.plus";

    /**
     * %1$s receives the URL-encoded link, and the resulting page opens in the in-app browser; the
     * Facebook sharer below is filled the same way.
     */
    public static final String SHARE_URL_GOOGLE = "https://plusone.google.com/_/+1/confirm?url=%1$s";

    /**
     * play store id der Facebook App
     */
    public static final String SHARER_FACEBOOK_APP_PACKAGE = "com.facebook.katana";

    public static final String SHARE_URL_FACEBOOK = "https://www.facebook.com/sharer/sharer.php?u=%1$s";

    /**
     * smart image loader Instanz
     */
    private SmartImageLoader smartImageLoader;


    /**
     * Keeps the shared image loader of the given activity for later image downloads.
     */
    public WASharing(WASharingActivity context) {
        smartImageLoader = SmartImageLoader.getSharedInstance(context);
    }

    /**
     * Funktion um einen Parameter uri zu einem String umzuwandeln
     *
     * @param key Parameter key
     * @param uri Uri mit den Parametern
     * @return string wert des parameters key
     */
    public static String getUrlParameter(String key, Uri uri) {
        return getUrlParameter(key, uri, "");
    }

    /**
     * Funktion um einen Parameter uri zu einem String umzuwandeln
     *
     * @param key          Parameter key
     * @param uri          Uri mit den Parametern
     * @param defaultValue default wert
     * @return string wert des parameters key
     */
    public static String getUrlParameter(String key, Uri uri, String defaultValue) {
        // getQueryParameter has already decoded the value. An absent parameter gives null, so
        // defaultValue is returned; the no-default overload therefore returns "".
        String urlParameter = uri.getQueryParameter(key);
        return urlParameter != null ? urlParameter : defaultValue;
    }

    /**
     * Funktion die einen Sharing Intent für einen bestimmten TYP startet
     *
     * @param type         Share typ
     * @param subject      Share titel
     * @param text         Share text
     * @param url          Share link
     * @param imageUrl     Share bild link
     * @param imageUri     Url uri zum bild
     * @param controller   Controller aus der Ui heraus
     * @param context      Kontext aus welchem der Intent ausgeführt wird
     * @param story_id_int id der story zum tracking
     */
    public void onShareWithServiceType(final String type, String subject, String text, final String url, String imageUrl, Uri imageUri, final WAController controller, final WASharingActivity context, final int story_id_int) {
        // Facebook is handled separately because it shares only the link, without text or image.
        if (SHARER_FACEBOOK.equals(type)) {

            shareViaFacebook(type, subject, text, url, imageUrl, controller, context, story_id_int);


        } else {

            // Erstellt einen Share Intent und setzt den Deeplink
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);

            String shareText = text;

            PackageManager pm = context.getPackageManager();

            if (SHARER_TWITTER.equals(type)) {


                // The Twitter helper fits text, image and link into the tweet and fills
                // shareIntent. If the app is missing, it opens the web sharer itself and reports
                // shallAbort, so no chooser is shown.
                final WATwitterSharing twitterSharing = new WATwitterSharing(type, shareText, url, imageUri, shareIntent, text, pm).invoke(controller, context, story_id_int, this);
                final boolean shallAbort = twitterSharing.isShallAbort();

                // After invoke, getText holds the possibly shortened text with the link appended,
                // and that is what gets tracked.
                shareText = twitterSharing.getText();

                if (!shallAbort) {
                    openShareIntentDialog(type, shareIntent, shareText, context, story_id_int);
                }
            } else {
                // Wenn eine Uri auf das Bild vorhanden ist wird dieses mitgesendet
                if (imageUri != null) {

                    // The image travels as a stream extra, so the MIME type is JPEG instead of
                    // plain text.
                    shareIntent.setType("image/jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                } else {
                    shareIntent.setType("text/plain");
                }

                if (DDUtils.hasContent(url)) {
                    // Example: text "Hello" and url U give "Hello U"; an empty url leaves the text
                    // as it is.
                    shareText += " " + url;
                }

                if (SHARER_GOOGLE.equals(type)) {
                    shareViaGoogle(type, url, shareIntent, shareText, pm, controller, context, story_id_int);
                } else if (SHARER_MAIL.equals(type)) {
                    // Mail builds its own HTML intent from the raw text and url, so shareIntent
                    // and shareText are not used there, and no share event is tracked.
                    shareViaEmail(text, url, imageUri, context);
                } else {
                    // Any other type, including null, goes to the system chooser with text and
                    // subject.
                    shareViaAndroid(type, subject, shareIntent, shareText, context, story_id_int);
                }
            }


        }
    }

    private void shareViaAndroid(String type, String subject, Intent shareIntent, String shareText, Activity context, int story_id_int) {
        // Text der gesendet wird
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        openShareIntentDialog(type, shareIntent, shareText, context, story_id_int);
    }


    private void openShareIntentDialog(String type, Intent shareIntent, String shareText, Activity context, int story_id_int) {
        // The share is tracked as soon as the chooser starts, whether or not the user then picks a
        // target.
        context.startActivity(Intent.createChooser(shareIntent, Translate.translate("share_chooser_text")));
        trackShare(type, shareText, story_id_int);
    }

    private void shareViaEmail(String text, String url, Uri imageUri, Activity context) {
        String subject = text;
        String linktext = "";
        String linkUrl = "";

        if (DDUtils.hasContent(url)) {
            linkUrl = "<a href=\"" + url + "\">" + url + "</a>";
        }
        String imageHtml = "";

        if (imageUri != null) {
            // The image is read from the file path of its URI and inlined as a base64 data URI. On
            // any read failure the stack trace is printed and the mail goes out without the image.
            File imageFile = new File(imageUri.getPath());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                DDUtils.copy(new FileInputStream(imageFile), content);
                String encodedImage =
                        Base64.encodeToString(content.toByteArray(), Base64.DEFAULT);
                imageHtml = "<br><img src=\"data:image/jpeg;base64," + encodedImage + "\"/>";
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        String appHint = Translate.translate("apps_hint");
        // The body puts subject, link and image on separate lines, then the translated app hint;
        // Html.fromHtml turns it into styled text for EXTRA_TEXT.
        linktext = "<html><head></head><body>" + subject + "<br>" + linkUrl + imageHtml + "<br><br>" + appHint + "</body></html>";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        // An empty recipient array leaves the choice of addressee to the user.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(linktext));
        context.startActivity(Intent.createChooser(emailIntent, "Share"));

    }

    private void shareViaGoogle(String type, String url, Intent shareIntent, String shareText, PackageManager pm, WAController controller, Activity context, int story_id_int) {
        try {
            pm.getApplicationInfo(SHARER_GOOGLE_APP_PACKAGE, 0);
            shareIntent.setPackage(SHARER_GOOGLE_APP_PACKAGE);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        try {
            // The link is URL-encoded into the +1 confirm page, and tracking runs only if that
            // encoding succeeds.
            controller.openInAppBrowserWithUrlString(context, String.format(SHARE_URL_GOOGLE, URLEncoder.encode(url, "utf-8")), false);
            trackShare(type, shareText, story_id_int);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Facebook gets the link alone: the app when it is installed, else its web sharer in the
     * in-app browser, tracked there as the twitter web share is.
     */
    private void shareViaFacebook(String type, String subject, String text, String url, String imageUrl, WAController controller, WASharingActivity context, int story_id_int) {
        if (DDUtils.isAppInstalled(context, SHARER_FACEBOOK_APP_PACKAGE)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(SHARER_FACEBOOK_APP_PACKAGE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            openShareIntentDialog(type, shareIntent, url, context, story_id_int);
        } else {
            try {
                controller.openInAppBrowserWithUrlString(context, String.format(SHARE_URL_FACEBOOK, URLEncoder.encode(url, "utf-8")), false);
                trackShare(type, url, story_id_int);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one event of nested maps, for example
     * {"share":{"source":shareText,"type":"twitter"},"page":{"id":42}}.
     */
    public void trackShare(final String type, String shareText, int story_id_int) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        HashMap<String, Object> page = new HashMap<String, Object>();
        HashMap<String, Object> share = new HashMap<String, Object>();

        page.put("id", story_id_int);
        share.put("source", shareText);
        share.put("type", type);
        event.put("share", share);
        event.put("page", page);

        Collector.getSharedCollector().collect("share.sharing", event);
    }

    /**
     * Lädt bei Bedarf zuerst das Share-Bild herunter und startet danach das Sharing
     */
    public void onLoadShareImageWithServiceType(final String type, final String subject, final String text, final String url,
                                                final String imageUrlString, WAController controller, WASharingActivity context, int story_id_int) {

        // Facebook never downloads the image because its share carries only the link. Without an
        // image URL the share starts at once with a null image URI.
        if (!SHARER_FACEBOOK.equals(type) && DDUtils.hasContent(imageUrlString)) {
            shareWithImageLoading(type, subject, text, url, imageUrlString, controller, context, story_id_int);
        } else {
            this.onShareWithServiceType(type, subject, text, url, imageUrlString, null, controller, context, story_id_int);
        }
    }

    private void shareWithImageLoading(final String type, final String subject, final String text, final String url, final String imageUrlString, final WAController controller, final WASharingActivity context, final int story_id_int) {
        URL imageUrl = DDUtils.createUrlRelativeToBaseUrl(imageUrlString);

        // eine weak reference um ein Memory leak zu vermeiden :-)
        final WeakReference<WASharing> weakSelf = new WeakReference<WASharing>(this);


        // Die Bilder sollen bei allen Typen gleich gross sein, 512px
        int imageSize = 512;

        // The loader is asked for a 512x512 bitmap, and the handler runs when loading ends. A null
        // bitmap ends the flow without any share.
        this.smartImageLoader.getImageBitmap(imageUrl, new Point(imageSize, imageSize), new SmartImageLoaderHandler() {
            @Override
            public void run() {
                if (bitmap != null) {
                    // If this WASharing has already been collected, the share is silently dropped.
                    WASharing sharing = weakSelf.get();
                    if (sharing != null) {
                        File mainDir = new File(Environment.getExternalStorageDirectory(), ".watson_share_images");

                        // The hidden folder is created on first use and emptied on later uses, so
                        // after each share only the newest image file remains.
                        if (!mainDir.exists()) {
                            mainDir.mkdir();
                        } else {
                            File[] files = mainDir.listFiles();
                            for (File f : files) {
                                f.delete();
                            }
                        }

                        // A random number from 0 to 999 names the file, e.g.
                        // watson_share_image_417.jpg.
                        int imageNumber = (int) (Math.random() * 1000);
                        String filename = String.format("watson_share_image_%d.jpg", imageNumber);

                        File f = new File(mainDir, filename);
                        try {
                            f.createNewFile();
                            FileOutputStream out = new FileOutputStream(f);

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);

                            // Wenn das File nun erstellt und geschreiben wurde wird eine URI auf die Datei erstellt, damit diese an den Share weitergereicht werden kann
                            out.flush();
                            out.close();
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                        Uri imageUri = null;
                        // If no file exists after writing, imageUri stays null and the share
                        // continues without an image.
                        if (f.isFile()) {
                            imageUri = Uri.fromFile(f);
                        }
                        sharing.onShareWithServiceType(type, subject, text, url, imageUrlString, imageUri, controller, context, story_id_int);
                    }
                }
            }
        });
    }


    public void shareFromWebView(String url, WAController controller, WASharingActivity context, int story_id_int) {
        Uri shareUri = Uri.parse(url);
        String link = getUrlParameter("tgt", shareUri);
        String desc = getUrlParameter("txt", shareUri);
        String subject = getUrlParameter("tit", shareUri);
        String img = getUrlParameter("img", shareUri);
        // The default here is null, so a missing type stays null instead of becoming "".
        String type = getUrlParameter("type", shareUri, null);

        if (type != null) {
            // Maps the web view's short names to the SHARER constants; unknown names become null,
            // which leads to the generic chooser. Example: a query with type=twitter and txt=Hi
            // gives SHARER_TWITTER and text "Hi", with the already decoded tgt value as the link.
            switch (type) {
                case "google":
                    type = SHARER_GOOGLE;
                    break;
                case "twitter":
                    type = SHARER_TWITTER;
                    break;
                case "facebook":
                    type = SHARER_FACEBOOK;
                    break;
                case "mail":
                    type = SHARER_MAIL;
                    break;
                default:
                    type = null;
                    break;
            }
        }
        // img is passed on as the image URL, so it is downloaded unless the type is Facebook or
        // img is empty.
        onLoadShareImageWithServiceType(type, subject, desc, link, img, controller, context, story_id_int);

    }

    public static void shareToWhatsApp(String text, Activity activity) {
        String whatsAppPackageName = "com.whatsapp";
        boolean whatsappInstalled = DDUtils.isAppInstalled(activity, whatsAppPackageName);
        if (whatsappInstalled) {
            // The text itself is parsed as a URI and opened with ACTION_VIEW, so it must be a link
            // the installed app can handle; without the app a translated alert is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            activity.startActivity(intent);
        } else {
            DDUtils.makeAlert(activity, Translate.translate("whatsapp_not_installed"));
        }
    }

}
