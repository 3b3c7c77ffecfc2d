/*
 * Copies events queued on the ActivityMonitor into its sink, then drains the sink if any were
 * copied. The pending list is reset on every run, under the monitor's lock, even when
 * hasPendingEvents reported none.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class FlushRunnable extends SafeRunnable {
    private ActivityMonitor manager;

    FlushRunnable(ActivityMonitor activityMonitor) {
        this.manager = activityMonitor;
    }

    @Override
    public final void safeRun() {
        boolean hasPendingEvents = this.manager.hasPendingEvents();
        if (hasPendingEvents) {
            for (EventItem item : this.manager.pendingEvents) {
                this.manager.sink.addEvent(item);
            }
        }
        synchronized (this.manager) {
            this.manager.resetPendingEvents();
        }
        if (hasPendingEvents) {
            this.manager.drainSink();
        }
    }
}
