/*
 * Long-running loop that waits on the ActivityMonitor. Each time it is notified, it schedules a
 * DelayedTask flush on the monitor's handler, first removing every callback and message already
 * queued there. The delay is collectInterval when isDelayEnabled is true, otherwise zero. If the
 * worker supplies no handler, that wake-up is skipped and the loop waits again. An interruption
 * while waiting logs an error, disposes the monitor under its lock and ends the loop.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class WaitLoopRunnable extends SafeRunnable {
    private static char firstKey = '\u6f6b';
    private static char thirdKey = '\u8167';
    private static char fourthKey = '\uf800';
    private static char secondKey = '\u17e7';
    private static int flowState = 1;
    final ActivityMonitor monitor;

    // Decodes an obfuscated string two chars at a time; the first decoded char holds the length.
    private static String decode(String str) {
        if ((flowState + 91) % 2 != 0) {}
        char[] charArray = str.toCharArray();
        char[] cArr = new char[charArray.length];
        char[] cArr2 = new char[2];
        int i2 = 0;
        // Walks the input in pairs and deciphers each pair with the four key chars. The input
        // length must be even, or the read of i2 + 1 goes past the end.
        while (i2 < charArray.length) {
            cArr2[0] = charArray[i2];
            cArr2[1] = charArray[i2 + 1];
            TeaDecipher.decrypt(cArr2, firstKey, secondKey, thirdKey, fourthKey);
            cArr[i2] = cArr2[0];
            cArr[i2 + 1] = cArr2[1];
            i2 += 2;
        }
        return new String(cArr, 1, cArr[0]);
    }

    WaitLoopRunnable(ActivityMonitor activityMonitor) {
        this.monitor = activityMonitor;
    }

    @Override
    public final void safeRun() {
        LogUtils.LogDebug(decode("").intern(), decode("").intern());
        while (!Thread.currentThread().isInterrupted()) {
            try {
                synchronized (this.monitor) {
                    // wait() releases the monitor's lock until another thread notifies it. The
                    // handler lookup below runs after the lock is taken back.
                    this.monitor.wait();
                    if (this.monitor.handler == null) {
                        this.monitor.handler = ActivityMonitor.getWorker().getHandler();
                        if (this.monitor.handler == null) {
                            // Goes back to waiting without scheduling anything. The handler stays
                            // null, so it is looked up again on the next wake-up.
                            continue;
                        }
                    }
                    // Clearing the queue first turns a burst of notifications into one pending
                    // flush, scheduled by the latest of them.
                    this.monitor.handler.removeCallbacksAndMessages(null);
                    this.monitor.handler.postDelayed(new DelayedTask(this), this.monitor.isDelayEnabled() ? this.monitor.collectInterval() : 0L);
                    continue;
                }
            } catch (InterruptedException e) {
                LogUtils.LogError(decode("").intern(), decode("").intern());
                synchronized (this.monitor) {
                    this.monitor.dispose();
                }
            }
            // Reached only after an InterruptedException, because both paths through the try block
            // end in continue.
            break;
        }
    }
}
