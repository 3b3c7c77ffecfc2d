/*
 * One-shot listener for the network-connected event. When the event fires, it unregisters its own
 * receiver from the EventBus and then asks the owning callback's RemoteConfig to fetch again.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class ConnectionEvent extends LocalEvent {
    private ConfigResultCallback parent;

    ConnectionEvent(ConfigResultCallback configResultCallback) {
        this.parent = configResultCallback;
    }

    @Override
    public final void onEvent(JSONObject payload, Object... args) {
        EventBus.getInstance(ActivityMonitor.getInstance().getContext()).unregister(getBroadcastReceiver());
        this.parent.remoteConfig.fetch();
    }
}
