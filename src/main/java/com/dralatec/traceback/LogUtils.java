/*
 * Wraps Android logging: debug lines go out only while logDebug is set, errors always go out, and
 * ExtLogError uses the fixed "Traceback" tag.
 */
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {
    private static final String EXT_TAG = "Traceback";

    public static boolean logDebug = false;

    public static void LogDebug(String tag, String msg) {
        if (logDebug) {
            Log.d(tag, msg);
        }
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void ExtLogError(String msg) {
        Log.e(EXT_TAG, msg);
    }
}
