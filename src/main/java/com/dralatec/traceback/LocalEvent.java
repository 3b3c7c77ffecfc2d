/*
 * Serves as the base for event handlers, whose subclasses implement onEvent. LocalEventManager
 * calls onEvent directly. A lazily made BroadcastReceiver calls it for intents sent through
 * EventBus.
 */
package com.dralatec.traceback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalEvent {
    private BroadcastReceiver receiver;

    public abstract void onEvent(JSONObject data, Object... params);

    /** A receiver that hands an intent's EVENT_KEY_USER_INFO JSON to onEvent. */
    public final synchronized BroadcastReceiver getBroadcastReceiver() {
        // The receiver is made once under the lock, so registering the same event twice hands over
        // the same receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String info = intent.getStringExtra(LocalEventConsts.EVENT_KEY_USER_INFO);
                    JSONObject data;
                    try {
                        // Missing or unreadable user info becomes an empty object, so onEvent
                        // always gets non-null data; broadcasts pass no params.
                        data = info != null ? new JSONObject(info) : new JSONObject();
                    } catch (JSONException e) {
                        LogUtils.LogError("LocalEvent", "Unreadable user info: " + info);
                        data = new JSONObject();
                    }
                    onEvent(data);
                }
            };
        }
        return receiver;
    }

    protected static Object getParam(int index, Object[] params) {
        // A null params array or an index past the end gives null; for example, index 2 of a
        // one-element array.
        return params != null && index < params.length ? params[index] : null;
    }
}
