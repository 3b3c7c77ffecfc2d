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

    UidRunnable(ActivityMonitor activityMonitor, Context context2, UidReadyCallback uidReadyCallback) {
        this.monitor = activityMonitor;
        this.context = context2;
        this.callback = uidReadyCallback;
    }

    @Override
    public final void safeRun() {
        String uid = EventUtils.getUid(this.context);
        new Handler(Looper.getMainLooper()).post(new UidPostRunnable(this, uid));
    }
}
