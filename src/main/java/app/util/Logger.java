package app.util;

import android.util.Log;

/**
 * The SDK's log: one method per level, each writing to the Android log under the given tag.
 */
public abstract class Logger {
    /**
     * Messages go to the Android log unchanged; nothing here filters by level or build type.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
