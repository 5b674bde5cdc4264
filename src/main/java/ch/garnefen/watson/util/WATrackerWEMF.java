package ch.garnefen.watson.util;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class WATrackerWEMF {

    private static URL wemfUrl;

    /**
     * Erstellt die WEMF service url je nach Gerätetyp
     */
    public static void init(Context context) {

        // URL chosen by device type from translations.
        String wemfServiceUrl;

        if (DDUtils.isPad()) {
            wemfServiceUrl = Translate.translate("wemf_tablet");
        } else {
            wemfServiceUrl = Translate.translate("wemf_phone");
        }

        // An empty translation leaves wemfUrl as it was, so trackWemf stays silent if init never
        // set it.
        if (DDUtils.hasContent(wemfServiceUrl)) {
            wemfUrl = DDUtils.createUrlRelativeToApiUrl(wemfServiceUrl);
        }

    }

    /**
     * Sendet einen WEMF tracking request mit Zeitstempel
     */
    public static void trackWemf() {
        if (wemfUrl != null) {
            try {

                // Resolving "<path>?d=<millis>" against wemfUrl replaces its query, so every request URL
                // differs.
                String timeTamp = "?d=" + System.currentTimeMillis();
                URL url = new URL(wemfUrl, wemfUrl.getPath() + timeTamp);
                AMServiceRequest2 wemfRequest = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
                wemfRequest.start();

            } catch (MalformedURLException ignore) {
            }
        }
    }
}
