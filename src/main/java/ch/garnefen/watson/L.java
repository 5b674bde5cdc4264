package ch.garnefen.watson;

import android.util.Log;

/**
 * App-wide logger. Messages go to logcat under the tag "watson"; a format is only applied when
 * arguments are given, so plain messages may hold a '%'.
 */
public class L {
    private static final String TAG = "watson";

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(Throwable throwable, String format, Object... args) {
        Log.e(TAG, format(format, args), throwable);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
