package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class UidPostRunnable extends SafeRunnable {
    private UidRunnable parent;
    private String uid;

    UidPostRunnable(UidRunnable uidRunnable, String str) {
        this.parent = uidRunnable;
        this.uid = str;
    }

    @Override
    public final void safeRun() {
        this.parent.callback.onUidReady(this.uid);
    }
}
