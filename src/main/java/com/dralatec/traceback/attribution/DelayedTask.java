/*
 * Task that WaitLoopRunnable posts, with or without a delay, to perform a single ActivityMonitor
 * flush. It holds the monitor's lock while flushing, so flushNow never runs alongside the wait
 * loop's synchronized section. Any Throwable from the flush is logged instead of propagated.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class DelayedTask extends SafeRunnable {
    private static int charShift = 186;
    private WaitLoopRunnable owner;

    // Decodes an obfuscated string: shifts each char, then rotates the result.
    private static String decode(int length, int offset, int rotation, String source) {
        char[] chars = source.toCharArray();
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            // Each output char is the source char plus the offset, minus charShift (186).
            result[index] = (char) (chars[index] + offset);
            result[index] -= charShift;
        }
        // A positive rotation moves the first rotation chars to the end. For length 5 and rotation
        // 2, "abcde" becomes "cdeab".
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(result, 0, copy, 0, length);
            System.arraycopy(copy, 0, result, length - rotation, rotation);
            System.arraycopy(copy, rotation, result, 0, length - rotation);
        }
        return new String(result);
    }

    DelayedTask(WaitLoopRunnable waitLoopRunnable) {
        this.owner = waitLoopRunnable;
    }

    @Override
    public final void safeRun() {
        synchronized (this.owner.monitor) {
            try {
                this.owner.monitor.flushNow();
            } catch (Throwable th) {
                LogUtils.LogError(decode(16, 272, 9, "").intern(), decode(31, 282, 12, "").intern(), th);
            }
        }
    }
}
