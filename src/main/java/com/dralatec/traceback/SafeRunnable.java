package com.dralatec.traceback;

/** A Runnable that logs, rather than throws, what its work throws. */
public abstract class SafeRunnable implements Runnable {
    private static final String TAG = "SafeRunnable";

    public abstract void safeRun() throws Exception;

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Exception e) {
            LogUtils.LogError(TAG, "Task failed: " + e, e);
        }
    }
}
