/*
 * Main-thread half of UidRunnable: it hands the identifier that UidRunnable computed to the
 * parent's callback.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class UidPostRunnable extends SafeRunnable {
    private UidRunnable parent;
    private String uid;

    UidPostRunnable(UidRunnable parent, String uid) {
        this.parent = parent;
        this.uid = uid;
    }

    @Override
    public final void safeRun() {
        this.parent.callback.onUidReady(this.uid);
    }
}
