/*
 * Debug logging that joins a message and its value under the given tag.
 */
package app.logging;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void debug(String message, String value, String tag) {
        Log.d(tag, message + value);
    }
}
