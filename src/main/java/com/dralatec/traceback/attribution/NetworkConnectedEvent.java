/*
 * Waits for the network-connected local event, then unregisters its broadcast receiver and resends
 * the request through EventUtils.sendRequest. It uses the stored url and callback and the original
 * task's fetchDirect.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {
    private ConnectedFetchTask task;
    private String url;
    private ResultCallback callback;

    NetworkConnectedEvent(ConnectedFetchTask task, String url, ResultCallback callback) {
        this.task = task;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void onEvent(JSONObject payload, Object... args) {
        EventBus.getInstance(ActivityMonitor.getInstance().getContext()).unregister(getBroadcastReceiver());
        EventUtils.sendRequest(url, callback, task.fetchDirect);
    }
}
