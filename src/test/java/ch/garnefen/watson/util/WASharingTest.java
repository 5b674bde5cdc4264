package ch.garnefen.watson.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.webkit.WebView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.views.inAppBrowser.WAViewControllerInAppBrowser;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WASharingTest {
    /**
     * The tgt parameter carries this link, Uri-encoded in every test link, and the assertions
     * expect it back unchanged in the shared text or URL.
     */
    private static final String LINK = "http://127.0.0.1:18080/Sport/articles/100000002-Derby";
    private WAViewControllerStory _story;
    private WebView _webView;

    /** A story screen without a backend: the sharing links need only its web view. */
    @Before
    public void openStory() {
        prepareDevice();
        // Creates the app's shared WAController before the story activity is started.
        WAController.getSharedInstance(app());
        Intent intent = new Intent(app(), WAViewControllerStory.class);
        intent.putExtra("STORY_ID", 100000002);
        _story = start(WAViewControllerStory.class, intent).get();
        _webView = _story.findViewById(R.id.story_webview);
        // Drops the activities queued while opening the story, so click and sharedWithImage see
        // only the intent caused by the tested link.
        shadowOf(app()).clearNextStartedActivities();
    }

    @Test
    public void anAppSharingLinkInAStoryOpensTheChooserWithTextAndLink() {
        // The text holds +, comma and %, so it is Uri-encoded. The assertion expects it decoded
        // and joined to the link by one space, with tit becoming the subject.
        Intent share = sharedThrough(click("watson://app_sharing?tgt=" + Uri.encode(LINK) + "&txt=" + Uri.encode("Derby 1+1, 100%") + "&tit=Sport"));
        assertEquals("Derby 1+1, 100% " + LINK, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sport", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anImageIsFetchedAndAttached() throws Exception {
        Intent share = sharedWithImage("watson://app_sharing?tgt=" + Uri.encode(LINK) + "&txt=Derby");
        // The type is compared literally as image/jpg, and EXTRA_STREAM must point at a non-empty
        // file written by the app.
        assertEquals("image/jpg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void twitterCutsALongTextForTheAppAndOpensTheWebShareWithoutIt() {
        // 200 characters, long enough for the app to shorten the text when it shares through the
        // Twitter app.
        String text = "x".repeat(200);
        // Without com.twitter.android installed, the link starts a web share whose URL is in the
        // URL_KEY extra and keeps the full text. startsWith allows more parameters after the text.
        String url = click("watson://app_sharing?type=twitter&tgt=" + Uri.encode(LINK) + "&txt=" + text).getStringExtra("URL_KEY");
        assertTrue(url, url.startsWith("http://twitter.com/share?url=" + Uri.encode(LINK) + "&text=" + text));

        install("com.twitter.android");
        Intent share = sharedThrough(click("watson://app_sharing?type=twitter&tgt=" + Uri.encode(LINK) + "&txt=" + text));
        assertEquals("com.twitter.android", share.getPackage());
        // Worked case: the 200 x's are cut to 105, then "... " and the link follow, so the text is
        // 109 characters plus the link.
        assertEquals("x".repeat(105) + "... " + LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookSharesTheLinkInTheWebSharerOrTheApp() {
        // The img parameter is given, but the web sharer URL carries only u, the encoded link.
        String url = click("watson://app_sharing?type=facebook&tgt=" + Uri.encode(LINK) + "&txt=Derby&img=" + Uri.encode("/imgdb/story_blue.png")).getStringExtra("URL_KEY");
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(LINK), url);

        install("com.facebook.katana");
        Intent share = sharedThrough(click("watson://app_sharing?type=facebook&tgt=" + Uri.encode(LINK) + "&txt=Derby"));
        assertEquals("com.facebook.katana", share.getPackage());
        // Through the installed app only the link is shared, without the txt text.
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void googlePlusOpensThePlusOnePageInTheInAppBrowser() {
        // No chooser here: the google type starts WAViewControllerInAppBrowser directly, with the
        // +1 confirm URL in URL_KEY.
        Intent browser = click("watson://app_sharing?type=google&tgt=" + Uri.encode(LINK) + "&txt=Derby");
        assertEquals(WAViewControllerInAppBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://plusone.google.com/_/+1/confirm?url=" + Uri.encode(LINK), browser.getStringExtra("URL_KEY"));
    }

    @Test
    public void mailSharesAnHtmlMailWithTheTextAsSubject() {
        Intent mail = sharedThrough(click("watson://app_sharing?type=mail&tgt=" + Uri.encode(LINK) + "&txt=Derby"));
        assertEquals("text/html", mail.getType());
        assertEquals("Derby", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML body arrives as a CharSequence, so it is read with getCharSequenceExtra and
        // turned into a string before the search.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(LINK));
    }

    @Test
    public void mailEmbedsTheShareImageByteForByte() throws Exception {
        Spanned body = (Spanned) sharedWithImage("watson://app_sharing?type=mail&tgt=" + Uri.encode(LINK) + "&txt=Derby").getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The first ImageSpan's source is a data URI. Everything after its first comma is the
        // Base64 payload.
        String source = body.getSpans(0, body.length(), ImageSpan.class)[0].getSource();
        // Takes the first file in .watson_share_images on external storage, where the app saved
        // the image for this share.
        File image = new File(Environment.getExternalStorageDirectory(), ".watson_share_images").listFiles()[0];
        // The decoded payload must equal the saved file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT));
    }

    @Test
    public void anImageWhoseDownloadBreaksIsFetchedAgainForTheNextShare() throws Exception {
        // The PNG is read from the stubs folder, relative to the working directory of the test
        // run.
        byte[] png = Files.readAllBytes(new File("stubs/server/data/app/img/story_blue.png").toPath());
        // requests counts the HTTP requests the socket thread answered. loads counts
        // SmartImageLoader notices, which also arrive for the broken download.
        AtomicInteger requests = new AtomicInteger();
        AtomicInteger loads = new AtomicInteger();
        SmartImageLoader.getSharedInstance(app()).addObserver((loader, key) -> loads.incrementAndGet());
        // Port 0 lets the system pick a free port, with a backlog of 5, bound to loopback.
        try (ServerSocket images = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // the first answer's connection is reset after half the image, the second is whole
            Thread answers = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = images.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Skips the request headers up to the blank line. The request itself is
                        // never parsed.
                        while (!request.readLine().isEmpty()) { }
                        requests.incrementAndGet();
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
                        // The first answer announces the full Content-Length but sends only half
                        // the bytes.
                        out.write(png, 0, i == 0 ? png.length / 2 : png.length);
                        out.flush();
                        if (i == 0) {
                            Thread.sleep(300);
                            // After a 300 ms pause, a linger of 0 makes close reset the connection
                            // instead of ending it normally, so the client sees a broken stream.
                            socket.setSoLinger(true, 0);
                        }
                    } catch (IOException | InterruptedException e) {
                        // Any socket error or interrupt ends the thread. The test then fails in
                        // waitFor or on the request count.
                        return;
                    }
                }
            });
            answers.start();
            String share = "watson://app_sharing?tgt=" + Uri.encode(LINK) + "&txt=Derby&img=" + Uri.encode("http://127.0.0.1:" + images.getLocalPort() + "/broken.png");
            shadowOf(_webView).getWebViewClient().shouldOverrideUrlLoading(_webView, share);
            waitFor("the first download", () -> loads.get() == 1);
            // Clears whatever the broken first load started, so the peek below waits only for the
            // second share.
            shadowOf(app()).clearNextStartedActivities();

            shadowOf(_webView).getWebViewClient().shouldOverrideUrlLoading(_webView, share);
            waitFor("the share", () -> shadowOf(app()).peekNextStartedActivity() != null);
            // Two requests show that the broken image was not kept, and the second share
            // downloaded it again.
            assertEquals(2, requests.get());
        }
    }

    @Test
    public void whatsappLinksOpenTheAppOrSayItIsMissing() {
        // Without com.whatsapp, nothing starts. After the main looper runs its queued work, an
        // alert dialog is showing.
        assertNull(click("whatsapp://send?text=Derby"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alert.isShowing());

        install("com.whatsapp");
        Intent whatsapp = click("whatsapp://send?text=Derby");
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        // With the app installed, the link is passed on unchanged as an ACTION_VIEW intent.
        assertEquals("whatsapp://send?text=Derby", whatsapp.getDataString());
    }

    /** The story's web view is told to open the link, as a tap on it in the page does. */
    private Intent click(String url) {
        shadowOf(_webView).getWebViewClient().shouldOverrideUrlLoading(_webView, url);
        // Returns null when the link started no activity.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The share link with the stand-in's image, once the image is loaded and the share is out. */
    private Intent sharedWithImage(String link) throws Exception {
        // Serves the relative /imgdb/story_blue.png path. The finally block stops the server once
        // the share has started, which frees the port for later tests.
        backend.StandInServer server = backend.StandInServer.start(backend.StandInServer.PORT);
        try {
            shadowOf(_webView).getWebViewClient().shouldOverrideUrlLoading(_webView, link + "&img=" + Uri.encode("/imgdb/story_blue.png"));
            // peek leaves the intent queued, and getNextStartedActivity below then takes it.
            waitFor("the share", () -> shadowOf(app()).peekNextStartedActivity() != null);
        } finally {
            server.stop();
        }
        return sharedThrough(shadowOf(app()).getNextStartedActivity());
    }

    private static Intent sharedThrough(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Adds a minimal PackageInfo to Robolectric's package manager, so the app's lookups find the
     * package installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
