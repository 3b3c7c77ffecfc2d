/*
 * Handles the outcome of the request sent by RemoteConfig.fetch. On success it logs the JSON and
 * stores it, with the current time, in the monitor's preferences. It then, on the main thread,
 * swaps the JSON into the RemoteConfig and notifies its listeners under that object's lock. On
 * failure it logs the HTTP status, or -1 when there is no result. It then registers a
 * ConnectionEvent so that the fetch is retried once the network-connected event fires.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class ConfigResultCallback implements ResultCallback {
    private static int indexBase = -2045026505;
    private static int lengthBias = 11;
    private static int charBase = -1282733339;
    private static byte[] data = {};
    private static int flowCounter = 0;
    private static int flowState = 1;
    /**
     * The RemoteConfig that started this request; ConnectionEvent reads it to call fetch again.
     */
    final RemoteConfig remoteConfig;

    ConfigResultCallback(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public final void onSuccess(final JSONObject config) {
        LogUtils.LogDebug(decode(8, 2045026505, (byte) 124, 1282733422).intern(),
                decode(19, 2045026523, (byte) -63, 1282733422).intern() + config.toString());
        ActivityMonitor instance = ActivityMonitor.getInstance();
        String configKey = decode(2, 2045026552, (byte) 82, 1282733453).intern();
        String configJson = config.toString();
        String timestampKey = decode(7, 2045026564, (byte) 98, 1282733453).intern();
        instance.getPrefs().put(configKey, configJson);
        // The save time is written as the decimal string of EventUtils.currentTime(), next to the
        // config JSON written just before it.
        instance.getPrefs().put(timestampKey, Long.toString(EventUtils.currentTime()));
        // Posting to the main looper makes the config swap and the listener callbacks run on the
        // main thread, whatever thread delivers this callback.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // This takes the same lock as the synchronized notifyListeners and addListener. A
                // listener added concurrently is therefore either in the list being notified or
                // sees isSet already true.
                synchronized (ConfigResultCallback.this.remoteConfig) {
                    ConfigResultCallback.this.remoteConfig.config = config;
                    ConfigResultCallback.this.remoteConfig.notifyListeners();
                }
            }
        });
    }

    @Override
    public final void onFailure(HttpResult result) {
        int status;
        // A null result has no status to read, so -1 is logged in its place.
        if (result == null) {
            status = -1;
        } else {
            status = result.getStatus().getCode();
        }
        String str = decode(23, 2045026581, (byte) -78, 1282733408).intern() + status;
        LogUtils.LogError(decode(8, 2045026505, (byte) 124, 1282733422).intern(), str);
        // The retry is deferred: the ConnectionEvent unregisters itself and calls fetch only when
        // EVENT_NETWORK_CONNECTED is delivered.
        EventUtils.registerEvent(ActivityMonitor.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new ConnectionEvent(this));
    }

    // Decodes an obfuscated string by accumulating xor-ed bytes read backwards from the data table.
    private static String decode(int length, int index, byte mask, int charOffset) {
        int step = 0;
        StringBuilder sb = new StringBuilder();
        // The count is the requested length plus lengthBias, e.g. 8 + 11 = 19 chars. The table is
        // read for the length only when this sum is -1.
        int count = length + lengthBias;
        boolean readLength;
        if (count == -1) {
            flowState = (flowCounter + 25) % 128;
            readLength = true;
        } else {
            readLength = false;
        }
        if (readLength) {
            flowCounter = (flowState + 117) % 128;
            if (data == null) {
                count = (short) (((short[]) null)[indexBase + index] + lengthBias);
            } else {
                flowState = (flowCounter + 17) % 128;
                count = (byte) (data[indexBase + index] + lengthBias);
            }
        }
        if (count > 0) {
            // The position starts at the highest table index for this string and moves down one
            // per char. For index 2045026505 and count 19 it starts at 17 and reads 17 down to 0,
            // giving 18 table chars after the first one. The step adds one only when the length
            // came from the table.
            int position = index + count - 2 + indexBase;
            if (readLength) {
                flowCounter = (flowState + 25) % 128;
                step = 1;
            }
            position += step;
            // The first char comes from charBase and charOffset alone, not from the table.
            char c = (char) (charBase + charOffset);
            sb.append(c);
            // Each later char is the previous char plus the table byte xored with the mask, so the
            // output is a running sum.
            for (int i = 1; i < count; i++) {
                flowState = (flowCounter + 63) % 128;
                if (data != null) {
                    flowCounter = (flowState + 99) % 128;
                    c = (char) ((data[position] ^ mask) + c);
                } else {
                    c = (char) ((((short[]) null)[position] ^ mask) + c);
                }
                position--;
                sb.append(c);
            }
            return sb.toString();
        }
        return sb.toString();
    }
}
