/*
 * Acts as a process-wide singleton that gathers the SDK's events and flushes them to the server.
 * reportEvent wraps each event in an EventItem, adds it to pendingEvents and wakes any thread
 * waiting on the monitor. start posts the uid lookup to a shared HandlerThread worker, starts a
 * WaitLoopRunnable thread and opens the EventQueue sink over the events store. drainSink sends the
 * queued events from the worker in batches, and it removes a batch's items only once the server
 * answers 200. Per-key throttle times live in allowedTimes, which is loaded lazily from the prefs
 * through StateStore.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.UidReadyCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Collects the SDK's events and sends them to the server in batches. */
public final class ActivityMonitor {
    private static final String TAG = "ActivityMonitor";
    private static final String EVENT_ERROR = "error";
    /**
     * Prefs key of the JSON that StateStore writes and that isAllowed reads back as its
     * last-allowed times.
     */
    private static final String STATE_KEY = "monitor_state";
    private static final String KEY_NAME = "name";
    private static final String KEY_TIME = "time";
    private static final String KEY_DATA = "data";
    private static final String KEY_PARAMS = "params";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_ADID = "adid";
    private static final String KEY_TAG = "tag";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_WHERE = "where";
    private static final String KEY_STACK = "stack";
    /** The remote config's defaults, for when it has not been read. */
    private static final int DEFAULT_BATCH_SIZE = 40;
    /**
     * 24 hours, which is 86,400,000 ms; it is used as the collect interval until remoteConfig is
     * set.
     */
    private static final long DEFAULT_COLLECT_INTERVAL = TimeUnit.HOURS.toMillis(24);

    /**
     * Both are made lazily under the class lock, and every caller of getWorker shares the same
     * worker.
     */
    private static ActivityMonitor instance;
    private static Worker worker;

    /**
     * Guarded by the monitor's lock; resetPendingEvents swaps in a fresh list rather than clearing
     * this one, so a holder of the old list still sees its items.
     */
    ArrayList<EventItem> pendingEvents = new ArrayList<>();
    EventQueue sink;
    /**
     * As an inner class, the store reads and writes this monitor's prefs.
     */
    final StateStore store = new StateStore();
    Handler handler;
    ForegroundActivityTracker activityTracker;
    RemoteConfig remoteConfig;
    private KeevaStore prefs;
    private KeevaStore eventStorage;
    private JSONObject allowedTimes;

    /**
     * The lock keeps two concurrent first callers from making two monitors.
     */
    public static synchronized ActivityMonitor getInstance() {
        if (instance == null) {
            instance = new ActivityMonitor();
        }
        return instance;
    }

    static synchronized Worker getWorker() {
        if (worker == null) {
            worker = new Worker();
        }
        return worker;
    }

    /** Looks up the device uid, then sets going the event queue and the loop that flushes it. */
    void start() {
        // The uid lookup runs on the worker thread, and the callback stores the result as the
        // SdkConfig client id, which buildPayload later sends.
        getWorker().getHandler().post(new UidRunnable(this, getContext(), new UidReadyCallback() {
            @Override
            public void onUidReady(String uid) {
                SdkConfig.getInstance().setClientId(uid);
            }
        }));
        new Thread(new WaitLoopRunnable(this)).start();
        // The sink is backed by getEventStorage, the "traceback_events" store.
        sink = new EventQueue(TAG, KEY_EVENTS, getEventStorage());
    }

    public Context getContext() {
        return SdkCore.getInstance().getContext();
    }

    /**
     * Both stores are made on first use under the monitor's lock: "traceback_prefs" for state and
     * "traceback_events" for queued events.
     */
    public synchronized KeevaStore getPrefs() {
        if (prefs == null) {
            prefs = new KeevaStore("traceback_prefs", null);
        }
        return prefs;
    }

    public synchronized KeevaStore getEventStorage() {
        if (eventStorage == null) {
            eventStorage = new KeevaStore("traceback_events", null);
        }
        return eventStorage;
    }

    public SdkConfig getConfig() {
        return SdkConfig.getInstance();
    }

    /** Turns the event into an EventItem that waits among the pending events until the next flush. */
    public void reportEvent(String name, JSONObject payload, JSONObject params) throws JSONException {
        // For example, dispatch("open", d) gives {"name":"open","time":<now in
        // ms>,"data":d,"params":{}}.
        JSONObject event = new JSONObject()
                .put(KEY_NAME, name)
                .put(KEY_TIME, EventUtils.currentTime())
                .put(KEY_DATA, payload)
                .put(KEY_PARAMS, params);
        EventItem item = new EventItem(EventQueue.wrapEvent(event), true);
        synchronized (this) {
            // The add and the notifyAll happen under the same lock, so a thread waiting on the
            // monitor wakes and sees the new item.
            pendingEvents.add(item);
            notifyAll();
        }
    }

    public void dispatch(String name, JSONObject data) {
        try {
            // Passes empty params, and a JSON failure is logged rather than thrown, so callers
            // need no try.
            reportEvent(name, data, new JSONObject());
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not report " + name + ": " + e.getLocalizedMessage());
        }
    }

    public void track(String name, Map<String, String> attribution, String adid) throws JSONException {
        // The attribution map becomes the payload with "adid" added; with org.json, a null adid
        // leaves that key out.
        reportEvent(name, new JSONObject(attribution).put(KEY_ADID, adid), new JSONObject());
    }

    /** Reports an error as an event of its own. */
    public void logEvent(String tag, String message, String where, String stack, JSONObject data) {
        try {
            // Errors travel as ordinary "error" events through dispatch, so they wait in the same
            // pending list and batches as every other event.
            dispatch(EVENT_ERROR, new JSONObject()
                    .put(KEY_TAG, tag)
                    .put(KEY_MESSAGE, message)
                    .put(KEY_WHERE, where)
                    .put(KEY_STACK, stack)
                    .put(KEY_DATA, data));
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not log " + message);
        }
    }

    public boolean isAppInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    /** When the package was installed, or 0 when it isn't. */
    public long getUsageTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        // firstInstallTime is in milliseconds since the epoch.
        return info != null ? info.firstInstallTime : 0;
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** True, and remembered, when the last allowed time of the key is at least the interval ago. */
    public synchronized boolean isAllowed(long interval, String key) {
        // The times are loaded from the prefs once and then kept in memory, so later calls see
        // only this copy.
        if (allowedTimes == null) {
            allowedTimes = store.load();
        }
        long now = EventUtils.currentTime();
        // A key never seen reads as 0 and so passes; with an interval of 3,600,000 ms, a key last
        // allowed 1,000,000 ms ago is refused.
        if (now - allowedTimes.optLong(key) < interval) {
            return false;
        }
        try {
            allowedTimes.put(key, now);
        } catch (JSONException e) {
            return true;
        }
        // A ManagerRunnable is posted to the worker only after a key is allowed and its new time
        // is stored.
        getWorker().getHandler().post(new ManagerRunnable(this));
        return true;
    }

    synchronized JSONObject collectState() {
        // Hands out a copy so the caller can't change allowedTimes; before any isAllowed call, it
        // reads the prefs instead.
        return EventUtils.copyJson(allowedTimes != null ? allowedTimes : store.load());
    }

    /** Once the app is in the background the pending events are flushed without delay. */
    public synchronized void onAppToBackground() {
        // Wakes every thread waiting on this monitor, just as a new event does.
        notifyAll();
    }

    synchronized boolean hasPendingEvents() {
        return !pendingEvents.isEmpty();
    }

    synchronized void resetPendingEvents() {
        pendingEvents = new ArrayList<>();
    }

    boolean isDelayEnabled() {
        // The delay applies only while the tracker reports started activities; with no tracker
        // set, there is no delay.
        return activityTracker != null && activityTracker.hasStartedActivities();
    }

    long collectInterval() {
        // Uses the remote config's interval once it is set, and the 24-hour default otherwise.
        return remoteConfig != null ? remoteConfig.getFlushInterval() : DEFAULT_COLLECT_INTERVAL;
    }

    void flushNow() {
        // Runs the flush on the calling thread, not on the worker.
        new FlushRunnable(this).run();
    }

    /** Sends the queued events on the worker, once the monitor is free again. */
    void drainSink() {
        // SafeRunnable logs any exception from the send, so a network or JSON error does not
        // propagate out of the worker's task.
        getWorker().getHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() throws Exception {
                sendQueuedEvents();
            }
        });
    }

    /** Sends the queued events in batches; what the server took is removed from the queue. */
    private void sendQueuedEvents() throws Exception {
        SdkConfig config = getConfig();
        // Uses the remote batch size once the remote config is set, and 40 otherwise.
        int batchSize = remoteConfig != null ? remoteConfig.getBatchSize() : DEFAULT_BATCH_SIZE;
        PriorityQueue<EventItem> batch;
        // Loops until loadEvents returns null, and each batch is sent as one payload under
        // "events".
        while ((batch = sink.loadEvents(batchSize)) != null) {
            JSONArray events = new JSONArray();
            for (EventItem item : batch) {
                events.put(item.getJson());
            }
            JSONObject payload = EventUtils.buildPayload(config, false, true).put(KEY_EVENTS, events);
            // Sends one POST per batch to the ingest URL built from the config, with the session
            // token included when there is one.
            HttpResult result = HttpClient.post(payload, config.buildUrl(config.getIngestPath()));
            // No answer, or any status other than 200, ends the whole drain and leaves this batch
            // and all later ones in the sink.
            if (result == null || result.getStatus().getCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.LogError(TAG, "Events not sent: " + (result == null ? -1 : result.getStatus().getCode()));
                return;
            }
            for (EventItem item : batch) {
                // The batch's items are removed only after a 200, so events from a failed send
                // stay queued.
                sink.removeEvent(item);
            }
        }
    }

    void dispose() {
        if (handler != null) {
            // Drops every pending callback and message of this handler before releasing it.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /** Tracks an activity class with an ActivityTracker fed by the app's activity lifecycle. */
    public void trackActivity(String activityClass, String prefix) {
        // Every call adds a new tracker and a new set of lifecycle callbacks, so tracking one
        // class twice tracks it twice; getContext must return the Application itself for this cast
        // to hold.
        final ActivityTracker tracker = new ActivityTracker(activityClass, prefix);
        ((Application) getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedState) {
                // The Bundle from creation goes to the tracker, just as saveState hands it the
                // outgoing Bundle.
                tracker.restoreState(activity, savedState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                tracker.handlePause(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                tracker.onActivityPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                tracker.onStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                tracker.saveState(activity, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                tracker.onActivityResume(activity);
            }
        });
    }

    /** The worker thread on which the queue is flushed. */
    static final class Worker extends HandlerThread {
        private final Handler workerHandler;

        /**
         * start must run before getLooper, which waits for the started thread's looper; on a
         * thread that has not started, getLooper gives no looper and the Handler can't be made.
         */
        Worker() {
            super("traceback-worker");
            start();
            workerHandler = new Handler(getLooper());
        }

        Handler getHandler() {
            return workerHandler;
        }
    }

    /** Keeps the monitor's state in the prefs, where the monitor reads it back. */
    final class StateStore {
        void save(JSONObject state) {
            getPrefs().put(STATE_KEY, state.toString());
        }

        /**
         * A missing or unreadable value gives an empty object, so a first run begins with no
         * throttle times.
         */
        JSONObject load() {
            String stored = getPrefs().get(STATE_KEY);
            try {
                return stored != null ? new JSONObject(stored) : new JSONObject();
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }
}
