/*
 * Checks that the host field of DeveloperSettingsActivity redirects the app's URLs as soon as its
 * text changes. A host such as localhost:18081 moves both the API URLs and the HTTPS base URL, and
 * an empty field brings back the default API host.
 */
package ch.garnefen.watson.views.developerSettings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.garnefen.watson.AppTestSupport;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsActivityTest {

    @Test
    public void hostFieldPointsTheAppAtAnotherHostAndEmptyRestoresTheDefault() {
        AppTestSupport.newProcess();
        AppTestSupport.prepareDevice();
        DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
        // The first EditText in the window's view tree is taken as the host field.
        EditText host = editText(settings.getWindow().getDecorView());

        host.setText("localhost:18081");
        assertEquals("http://localhost:18081/api/1.0/tags/push.json", DDUtils.createUrlRelativeToApiUrl("/tags/push.json").toString());
        assertEquals("https://localhost:18081", WASettings.WA_BASE_URL_HTTPS.toString());

        host.setText("");
        assertEquals("http://127.0.0.1:18080/api/1.0/tags/push.json", DDUtils.createUrlRelativeToApiUrl("/tags/push.json").toString());
    }

    /**
     * Depth-first search with children in order. Returns null when the tree holds no EditText.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
