/*
 * Holds a story view controller through a weak reference, stamped with its creation time in
 * milliseconds, so a history entry does not keep the view alive.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.views.story.WAViewControllerStory;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WAVoWebViewHistory {

    private WeakReference<WAViewControllerStory> webViewSoftReference;
    public long creationDate;

    public WAVoWebViewHistory(WAViewControllerStory webView) {
        if (webView != null) {
            this.webViewSoftReference = new WeakReference<>(webView);
        }
        Calendar calendar = GregorianCalendar.getInstance();
        this.creationDate = calendar.getTimeInMillis();
    }

    public WAViewControllerStory getWAViewControllerStory() {
        // Returns null once the controller has been garbage collected, so callers must check the
        // result.
        return this.webViewSoftReference.get();
    }

}
