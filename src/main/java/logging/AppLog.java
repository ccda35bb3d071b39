/*
 * Thin wrappers over android.util.Log that pass messages through unchanged: d and debug both write
 * at debug level, info and log both write at info level, and verbose and error map directly.
 */
package logging;

import android.util.Log;

/**
 * The app's log calls, written through android.util.Log.
 */
public class AppLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
