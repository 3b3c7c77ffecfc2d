/*
 * Gets the identifier through EventUtils.getUid on whatever thread runs this task. It then posts a
 * UidPostRunnable to the main looper, so the UidReadyCallback is invoked on the main thread.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.UidReadyCallback;

final class UidRunnable extends SafeRunnable {

    private ActivityMonitor monitor;
    private Context context;
    final UidReadyCallback callback;

    UidRunnable(ActivityMonitor monitor, Context context, UidReadyCallback callback) {
        this.monitor = monitor;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        String uid = EventUtils.getUid(this.context);
        new Handler(Looper.getMainLooper()).post(new UidPostRunnable(this, uid));
    }
}
