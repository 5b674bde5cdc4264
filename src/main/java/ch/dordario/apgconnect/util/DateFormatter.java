package ch.dordario.apgconnect.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats event times for the server as ISO 8601 in UTC with milliseconds, for example
 * "2017-03-01T12:30:05.250Z".
 */
public class DateFormatter {

  public static String format(Date date) {
    // SimpleDateFormat is not thread-safe, so each call makes its own.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  public static String format(long epochMillis) {
    return format(new Date(epochMillis));
  }
}
