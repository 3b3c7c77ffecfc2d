package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.TracebackListener;

/** The SDK's core: its context, its state and its start. */
public final class SdkCore {
    private static SdkCore instance;

    Context context;
    private boolean enabled;
    private JsConnector connector;

    public static synchronized SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    /**
     * Starts the SDK; an app calls it once from its Application (or first Activity).
     *
     * @param context      the Application, or the first Activity
     * @param listener     told of ads displayed and closed, or null
     * @param integrations the integrations with other SDKs to initialize
     */
    public static synchronized void start(Context context, AdListener listener, TracebackListener... integrations) {
        SdkCore core = getInstance();
        core.context = context.getApplicationContext();
        ActivityMonitor monitor = ActivityMonitor.getInstance();
        monitor.activityTracker = ForegroundActivityTracker.getInstance((Application) core.context,
                context instanceof Activity ? (Activity) context : null);
        AdEventTracker adEventTracker = new AdEventTracker();
        adEventTracker.setListener(listener);
        adEventTracker.registerListeners(core.context);
        monitor.start();
        core.context.registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        monitor.remoteConfig = new RemoteConfig();
        AdjustAttributionTracker.postAttributionCheck();
        for (TracebackListener integration : integrations) {
            integration.initialize(core.context);
        }
    }

    public Context getContext() {
        return context;
    }

    /** Whether events are also kept in the secondary store (off unless the SDK enables it). */
    public boolean isEnabled() {
        return enabled;
    }

    public synchronized JsConnector getConnector() {
        if (connector == null && context != null) {
            connector = new JsConnector(context);
        }
        return connector;
    }
}
