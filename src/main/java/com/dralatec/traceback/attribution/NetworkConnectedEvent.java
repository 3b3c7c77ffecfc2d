package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {
    private ConnectedFetchTask task;
    private String url;
    private ResultCallback callback;

    NetworkConnectedEvent(ConnectedFetchTask task, String str, ResultCallback callback) {
        this.task = task;
        url = str;
        this.callback = callback;
    }

    @Override
    public final void onEvent(JSONObject jSONObject, Object... objArr) {
        EventBus.getInstance(ActivityMonitor.getInstance().getContext()).unregister(getBroadcastReceiver());
        EventUtils.sendRequest(url, callback, task.fetchDirect);
    }
}
