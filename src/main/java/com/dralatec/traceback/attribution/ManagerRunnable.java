package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class ManagerRunnable extends SafeRunnable {
    private ActivityMonitor manager;

    ManagerRunnable(ActivityMonitor activityMonitor) {
        this.manager = activityMonitor;
    }

    @Override
    public final void safeRun() {
        // Holds the store's lock while collectState builds the snapshot and save writes it, so
        // building and saving happen as one locked step.
        synchronized (this.manager.store) {
            this.manager.store.save(this.manager.collectState());
        }
    }
}
