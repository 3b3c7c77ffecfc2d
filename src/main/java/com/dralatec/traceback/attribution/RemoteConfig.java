package com.dralatec.traceback.attribution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK's remote settings as a JSON object, seeded from the copy saved in preferences and
 * refreshed by network fetches. Each getter reads one key and falls back to a constructor default
 * when the key is absent or cannot be read as that type. Listeners added before the first
 * notifyListeners are queued and called once; afterwards addListener calls them at once. The
 * constructor either starts a fetch, whose ConfigResultCallback notifies later, or notifies
 * immediately with the stored config.
 */
public final class RemoteConfig {
    private static long xorKey = 6039636218199163897L;
    private static char[] keyChars = {};
    private static int flowCounter = 0;
    private static int flowState = 1;
    private final boolean isReportingAllowed;
    private final int sessionTimeout;
    private final int flushInterval;
    private final int listUpdateInterval;
    private final int retryDelay;
    private final int batchSize;
    private final double sampleRate;
    private final String defaultValue;
    private final String defaultName;
    /**
     * Package-visible because ConfigResultCallback replaces it under this object's lock after a
     * successful fetch.
     */
    JSONObject config;
    /**
     * Set by notifyListeners and never cleared. It decides whether addListener calls back now or
     * queues the listener.
     */
    private boolean isSet;
    private ArrayList<ConfigListener> listeners;

    /**
     * Missing and unparsable stored text both yield an empty JSONObject, after which every getter
     * returns its default.
     */
    private static JSONObject loadStoredConfig() {
        ActivityMonitor monitor = ActivityMonitor.getInstance();
        String key = decode(34, '\ubc54', 13).intern();
        String stored = monitor.getPrefs().get(key);
        if (stored != null) {
            flowState = (flowCounter + 91) % 128;
            try {
                return new JSONObject(stored);
            } catch (JSONException e) {
                // an unreadable stored config falls back to an empty one
            }
        }
        return new JSONObject();
    }

    RemoteConfig() {
        this.isReportingAllowed = true;
        // Three intervals default to 24 hours, which is 86,400,000 ms and fits in an int. The
        // retry delay defaults to 120,000 ms.
        this.sessionTimeout = (int) TimeUnit.HOURS.toMillis(24);
        this.flushInterval = (int) TimeUnit.HOURS.toMillis(24);
        this.listUpdateInterval = (int) TimeUnit.HOURS.toMillis(24);
        this.retryDelay = (int) TimeUnit.SECONDS.toMillis(120);
        this.batchSize = 40;
        this.sampleRate = 5.0d;
        this.defaultValue = decode(0, '\ud43d', 7).intern();
        this.defaultName = decode(7, '\0', 9).intern();
        this.config = loadStoredConfig();
        this.isSet = false;
        this.listeners = new ArrayList<>();
        // isAllowed receives the stored list-update interval (default 24 hours) and a key. When it
        // returns false, no request is sent.
        if (ActivityMonitor.getInstance().isAllowed(this.config.optInt(decode(76, '\udecb', 3).intern(), this.listUpdateInterval), decode(16, '\0', 18).intern())) {
            fetch();
        } else {
            // During construction the listener list is still empty, so this call only sets isSet.
            // Later addListener calls are then answered at once.
            notifyListeners();
        }
    }

    /**
     * Each call sends a new request. Its ConfigResultCallback either applies the result or waits
     * for connectivity and calls fetch again.
     */
    final void fetch() {
        EventUtils.sendRequest(SdkConfig.getInstance().buildUrl(decode(47, '\u291f', 6).intern()), new ConfigResultCallback(this));
    }

    // Decodes an obfuscated string from the key table.
    private static String decode(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            flowCounter = (flowState + 81) % 128;
            // Each char is the table char at offset + index, xored with index times xorKey and
            // with key, then cut to 16 bits.
            chars[index] = (char) (int) (keyChars[offset + index] ^ index * xorKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Clearing after the loop ensures each queued listener is called only once. A listener that
     * calls addListener from inside its callback is answered directly, because isSet is already
     * true.
     */
    final synchronized void notifyListeners() {
        this.isSet = true;
        Iterator<ConfigListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onConfigReady(this);
        }
        this.listeners.clear();
    }

    public final synchronized void addListener(ConfigListener listener) {
        if (this.isSet) {
            listener.onConfigReady(this);
        } else {
            this.listeners.add(listener);
        }
    }

    public final int getRetryDelay() {
        return this.config.optInt(decode(53, '\u3c1d', 3).intern(), this.retryDelay);
    }

    public final int getBatchSize() {
        return this.config.optInt(decode(56, '\ucb5e', 3).intern(), this.batchSize);
    }

    public final double getSampleRate() {
        return this.config.optDouble(decode(59, '\u9d96', 3).intern(), this.sampleRate);
    }

    public final String getRegion() {
        // A missing nested object and a missing field both return the same string that the
        // constructor stores in defaultValue.
        JSONObject optJSONObject = this.config.optJSONObject(decode(62, '\u303a', 3).intern());
        String str;
        if (optJSONObject != null) {
            str = optJSONObject.optString(decode(65, '\0', 1).intern(), decode(0, '\ud43d', 7).intern());
        } else {
            str = decode(0, '\ud43d', 7).intern();
        }
        return str;
    }

    public final String getEndpoint() {
        JSONObject optJSONObject = this.config.optJSONObject(decode(62, '\u303a', 3).intern());
        if (optJSONObject == null) {
            // This is the same default string the constructor stores in defaultName, used for both
            // a missing nested object and a missing field.
            return decode(7, '\0', 9).intern();
        }
        flowState = (flowCounter + 111) % 128;
        return optJSONObject.optString(decode(66, '\ucd2e', 1).intern(), decode(7, '\0', 9).intern());
    }

    public final boolean isReportingEnabled() {
        // The fallback here is the literal true, not a constructor field.
        return this.config.optBoolean(decode(67, '\u03bc', 3).intern(), true);
    }

    public final int getSessionTimeout() {
        return this.config.optInt(decode(70, '\0', 3).intern(), this.sessionTimeout);
    }

    public final int getFlushInterval() {
        return this.config.optInt(decode(73, '\ub2ef', 3).intern(), this.flushInterval);
    }
}
