/*
 * Wraps android.util.Log under one tag and prefixes each message with the current thread name and
 * the category, for example "[main] || NETWORKING: type: 0". Each method returns the result of the
 * Log call.
 */
package ch.dordario.apgconnect.util;

import android.util.Log;

public class SdkLog {
  private static final String TAG = "APG SDK";

  public static int debug(LogCategory category, String message) {
    return Log.d(TAG, formatMessage(category, message));
  }

  public static int error(LogCategory category, String message) {
    return Log.e(TAG, formatMessage(category, message));
  }

  public static int errorWithCause(LogCategory category, String message, Throwable throwable) {
    return Log.e(TAG, formatMessage(category, message), throwable);
  }

  private static String formatMessage(LogCategory category, String message) {
    return "[" + Thread.currentThread().getName() + "] || " + category + ": " + message;
  }

  public enum LogCategory {
    NETWORKING, SYSTEM, UI, LOCATION, SECURITY, STORAGE, BEACONS
  }
}
