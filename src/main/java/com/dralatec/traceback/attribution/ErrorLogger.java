/*
 * Logs errors through LogUtils and forwards each report to ActivityMonitor.logEvent, tagged with a
 * caller line number read from the current stack. Three of the public methods funnel into report,
 * whose callerTag flag decides whether it also writes its own log lines before forwarding.
 * logMessage forwards directly, and only for a non-empty location.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

public final class ErrorLogger {
    /**
     * These counters are static and shared by all threads; logError, report and decodeString
     * rewrite them modulo 128.
     */
    private static int sequenceSlot = 1;
    private static int sequenceBase = 0;
    private static long decodeKey = -8491706029317090975L;

    public static void logError(String tag, String message, Throwable tr, boolean verbose) {
        // Reads a fixed stack depth, so the line belongs to a frame a set number of calls above
        // this method; adding a wrapper between the caller and here would shift which frame is
        // read.
        int line = Thread.currentThread().getStackTrace()[4].getLineNumber();
        if (!verbose) {
            LogUtils.ExtLogError(decodeString("").intern() + line);
            LogUtils.LogError(tag, message, tr);
            // callerTag is false, so report only forwards to ActivityMonitor; the local logging
            // was done just above.
            report(tag, message, decodeString("").intern() + line, line, tr, null, false);
        } else {
            LogUtils.ExtLogError(message);
            if (tr != null) {
                if ((sequenceSlot = (123 + sequenceBase) % 128) % 2 != 0) {
                    LogUtils.LogError(tag, decodeString("").intern(), tr);
                } else {
                    LogUtils.LogError(tag, decodeString("").intern(), tr);

                }
            }
            report(tag, message, decodeString("").intern() + line, line, tr, null, false);
        }
    }

    public static void logErrorWithData(String tag, String message, String where, Throwable tr, JSONObject data) {
        // Depth 5 is one deeper than the other entry points use, so the line comes from one more
        // frame up.
        int line = Thread.currentThread().getStackTrace()[5].getLineNumber();
        report(tag, message, where, line, tr, data, true);
    }

    public static void logErrorWithCause(String tag, String message, String cause, Throwable tr) {
        int line = Thread.currentThread().getStackTrace()[4].getLineNumber();
        report(tag, message, cause, line, tr, null, false);
    }

    private static void report(String tag, String message, String cause, int line, Throwable tr, JSONObject data, boolean callerTag) {
        boolean tagged = callerTag;
        String where = cause;
        // The body runs at most once because the loop condition is false, and break skips straight
        // to logEvent when callerTag is false.
        do {
            if (!tagged) {
                break;
            }
            where = where + decodeString("").intern() + line;
            if ((sequenceBase = (19 + sequenceSlot) % 128) % 2 != 0) {

            }
            LogUtils.ExtLogError(decodeString("").intern() + where + decodeString("").intern());
            LogUtils.LogError(tag, message, tr);
            break;
        } while (1 == 2);
        // Android's Log.getStackTraceString gives an empty string for a null throwable, so tr may
        // be null here.
        ActivityMonitor.getInstance().logEvent(tag, message, where, Log.getStackTraceString(tr), data);
    }

    public static void logMessage(String tag, String message, String where, String messageTag) {
        String cause = where;
        int line = Thread.currentThread().getStackTrace()[4].getLineNumber();
        // A null or empty location makes the whole call a no-op: nothing is logged or forwarded.
        if (!TextUtils.isEmpty(cause)) {
            where = where + decodeString("").intern() + line;
            LogUtils.ExtLogError(decodeString("").intern() + where + decodeString("").intern());
            LogUtils.LogError(tag, message + (messageTag != null ? decodeString("").intern() + messageTag : ""));
            ActivityMonitor.getInstance().logEvent(tag, message, where, messageTag, null);
        }
    }

    private static String decodeString(String protohash) {
        if ((sequenceSlot = (19 + sequenceBase) % 128) % 2 == 0) {

        }
        final char chars[] = protohash.toCharArray();
        final char seed = chars[0];
        char out[] = new char[chars.length - 1];
        for (int index1 = 1; index1 < chars.length; index1++) {
            if ((sequenceSlot = (117 + sequenceBase) % 128) % 2 == 0) {

            }
            // Each output char is the input char at index1 XORed with index1 times the first char
            // and with decodeKey, keeping the low 16 bits; the output is one char shorter than the
            // input.
            out[index1 - 1] = (char) (chars[index1] ^ index1 * seed ^ decodeKey);
        }
        protohash = new String(out);
        return protohash;
    }

}
