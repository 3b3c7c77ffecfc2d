/*
 * Delivers intents within the process to the BroadcastReceivers registered for their action.
 * register keeps, for each receiver, the set of actions it listens for. sendBroadcast picks the
 * receivers whose set holds the intent's action and runs them later on the main thread with the
 * application context.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** In-process broadcasts: an intent goes, on the main thread, to the receivers registered for its action. */
public final class EventBus {
    private static EventBus instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<BroadcastReceiver, HashSet<String>> receivers = new HashMap<>();

    private EventBus(Context context) {
        this.context = context;
    }

    public static synchronized EventBus getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the bus holds no activity, and the first
            // caller's context is the one that stays.
            instance = new EventBus(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void register(BroadcastReceiver receiver, String... actions) {
        HashSet<String> registered = receivers.get(receiver);
        if (registered == null) {
            registered = new HashSet<>();
            receivers.put(receiver, registered);
        }
        // Actions are kept in a set, so registering the same action twice still delivers once;
        // actions accumulate across calls.
        registered.addAll(Arrays.asList(actions));
    }

    public synchronized void unregister(BroadcastReceiver receiver) {
        // Drops all of the receiver's actions at once; a broadcast that already picked it still
        // reaches it.
        receivers.remove(receiver);
    }

    public void sendBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, HashSet<String>> entry : receivers.entrySet()) {
                // Targets are chosen under the lock at send time, and delivery runs outside the
                // lock, so a receiver may register or unregister during delivery.
                if (entry.getValue().contains(intent.getAction())) {
                    targets.add(entry.getKey());
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    receiver.onReceive(context, intent);
                }
            }
        });
    }
}
