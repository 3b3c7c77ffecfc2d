/*
 * Keeps a name-to-handlers map that is shared across threads. register appends a handler under the
 * class lock. post copies the list under that lock, then calls each handler outside it, on the
 * posting thread.
 */
package com.dralatec.traceback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/** Delivers events posted under a name to every LocalEvent registered under it. */
public final class LocalEventManager {
    private static final HashMap<String, ArrayList<LocalEvent>> events = new HashMap<>();

    public static synchronized void register(String name, LocalEvent event) {
        ArrayList<LocalEvent> registered = events.get(name);
        if (registered == null) {
            registered = new ArrayList<>();
            events.put(name, registered);
        }
        // The same handler registered twice under one name is called twice for each post.
        registered.add(event);
    }

    public static void post(String name, JSONObject data, Object... params) {
        ArrayList<LocalEvent> registered;
        synchronized (LocalEventManager.class) {
            // The copy lets a handler register others during delivery without a
            // ConcurrentModificationException; an unknown name delivers nothing.
            registered = events.containsKey(name) ? new ArrayList<>(events.get(name)) : new ArrayList<LocalEvent>();
        }
        for (LocalEvent event : registered) {
            event.onEvent(data, params);
        }
    }
}
