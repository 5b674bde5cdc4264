package ch.garnefen.watson.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Writes dates as ISO 8601 text, e.g. "2015-03-01T14:05:00+01:00".
 */
public class ISO8601 {

    /**
     * Uses the calendar's own time zone for the time and the offset.
     */
    public static String fromCalendar(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        String formatted = format.format(calendar.getTime());
        // "+0100" becomes "+01:00"
        return formatted.substring(0, formatted.length() - 2) + ":" + formatted.substring(formatted.length() - 2);
    }
}
