package ch.garnefen.watson;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the backend stand-in and the app from its launcher under Robolectric, the host.
 * It does the host's part only: a new process, a device id, starting each Activity and service the
 * app asks for and running the main looper. Each screen is saved as
 * target/screens/&lt;user&gt;-&lt;n&gt;-&lt;Activity&gt;.png and its texts are printed (Robolectric draws no web
 * page, so a web view's page text is printed from what it was told to load). It runs twice, as a
 * new device and as one where the intro was done before. Not a test (the name keeps it out of
 * `mvn test`); run with {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final String ASSETS = "file:///android_asset/";

    @Test
    public void newUser() throws Exception {
        run("new-user");
    }

    @Test
    public void returningUser() throws Exception {
        AppTestSupport.returningUser();
        run("returning-user");
    }

    private void run(String user) throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            AppTestSupport.newProcess();
            AppTestSupport.prepareDevice();
            AppTestSupport.deviceBattery();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = AppTestSupport.start(WAViewControllerLoadingScreen.class, launch).get();
            for (int n = 1; activity != null; n++) {
                Intent next = settle();
                show(user, n, activity);
                activity = next == null ? null : startActivity(next);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the looper for up to five seconds while requests answer, or until the app starts another screen. */
    private static Intent settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AppTestSupport.startServices();
            Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("== handed to another app: " + intent);
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(String user, int n, Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        String name = user + "-" + n + "-" + activity.getClass().getSimpleName();
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file.getPath() + ")");
        printTexts(decor);
    }

    /** The texts of the shown views; a web view's page is read from what it was told to load. */
    private static void printTexts(View view) throws IOException {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            String url = web.getLastLoadedUrl();
            String page = url != null && url.startsWith(ASSETS)
                    ? new String(view.getContext().getAssets().open(url.substring(ASSETS.length())).readAllBytes(), StandardCharsets.UTF_8)
                    : web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
            System.out.println("   [web view" + (url != null ? " " + url : "") + "] "
                    + (page == null ? "" : page.replaceAll("(?s)<(style|script|head).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
