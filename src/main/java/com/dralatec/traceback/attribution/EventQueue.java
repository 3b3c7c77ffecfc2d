package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventQueue {
    private static long decodeKey = -6209305299673957457L;
    private static char[] decodeTable = {};
    private static int decodeSeed = 1;
    private KeevaStore store;
    private KeevaStore secondaryStore;
    private String tag = "";
    private String prefix = "";
    private int maxCount = 0;
    private boolean empty = true;

    public EventQueue(String queueTag, String queuePrefix, KeevaStore keevaStore) {
        prefix = queuePrefix;
        maxCount = 10000;
        tag = queueTag;
        store = keevaStore;
        if (SdkCore.getInstance().isEnabled()) {
            SdkConfig config = SdkConfig.getInstance();
            String storeName = config.getIngestPath();
            String secKey = decodeString(0, '\u0000', 14).intern();
            secondaryStore = new KeevaStore(storeName, secKey);
        }
        refreshEmpty();
    }

    public static JSONObject wrapEvent(JSONObject eventData) throws JSONException {
        JSONObject wrapper = new JSONObject();
        String idField = decodeString(14, '\u9c30', 4).intern();
        String eventId = UUID.randomUUID().toString();
        wrapper.put(idField, eventId);
        String bodyField = decodeString(18, '\u0000', 8).intern();
        wrapper.put(bodyField, eventData);
        return wrapper;
    }

    public final PriorityQueue loadEvents(int count) {
        String querySuffix = decodeString(26, '\u609d', 1).intern();
        String prefixedKey = this.prefix + querySuffix;
        HashMap<String, String> dbRes = this.store.queryPage(prefixedKey, count);
        int dbCount = dbRes.size();
        switch (dbCount != 0 ? 1 : 0) {
            case 0:
                this.setEmpty(true);
                return null;
            default:
                PriorityQueue queue = new PriorityQueue<>();

                for (String row : dbRes.values()) {
                    try {
                        JSONObject rowJson = new JSONObject(row);
                        EventItem event = new EventItem(rowJson, true);
                        queue.add(event);
                    } catch (Exception e) {
                        String errorTag = this.getTag();
                        String errMsg = decodeString(27, '\u0000', 44).intern() + row;
                        LogUtils.LogError(errorTag, errMsg);
                    }
                }

                return queue;
        }
    }

    public final int count() {
        String querySuffix = decodeString(26, '\u609d', 1).intern();
        return this.store.count(this.prefix + querySuffix);
    }

    public final void addEvent(EventItem event) {
        String querySuffix = decodeString(26, '\u609d', 1).intern();
        int count = this.store.count(this.prefix + querySuffix);

        if (count <= this.maxCount) {
            JSONObject dataJson = event.getJson();
            String dataStr = dataJson.toString();
            String debugTag = this.getTag();
            String debugMsg = decodeString(71, '\u0000', 15).intern() + dataStr;
            LogUtils.LogDebug(debugTag, debugMsg);
            String eventKey = event.getKey();
            String keyWithPrefix = this.prefix + eventKey;
            switch (!TextUtils.isEmpty(keyWithPrefix) ? 1 : 0) {
                case 1:
                    this.store.put(keyWithPrefix, dataStr);
                    boolean enabled = SdkCore.getInstance().isEnabled();
                    switch (enabled ? 1 : 0) {
                        case 1:
                            this.secondaryStore.put(keyWithPrefix, dataStr);
                            break;
                        default:
                            break;
                    }
                    this.setEmpty(false);
                    break;
                default:
                    String errorTag = this.getTag();
                    String errMsg = decodeString(86, '\u0000', 44).intern();
                    LogUtils.LogError(errorTag, errMsg);
                    break;
            }
        }
    }

    public final void removeEvent(EventItem event) {
        String key = event.getKey();
        String keyWithPrefix = this.prefix + key;
        this.store.remove(keyWithPrefix);
    }

    // Decodes an obfuscated string constant from the table.
    private static String decodeString(int start, char keyXor, int length) {
        char[] str = new char[length];
        int pos = 0;

        while (true) {
            switch (pos < length ? 1 : 0) {
                case 0:
                    return new String(str);
                case 1:
                    char offsetChar = (char) pos;
                    char keyOffset = (char) ((long) offsetChar * decodeKey);
                    int index = start + pos;
                    char encodedChar = decodeTable[index];
                    char decodedChar = (char) (encodedChar ^ keyOffset ^ keyXor);
                    str[pos] = decodedChar;
                    ++pos;
            }
        }
    }

    private synchronized void setEmpty(boolean value) {
        this.empty = value;
    }

    private void refreshEmpty() {
        boolean isEmpty = false;
        String querySuffix = decodeString(26, '\u609d', 1).intern();
        int count = this.store.count(this.prefix + querySuffix);
        switch (count > 0 ? 0 : 1) {
            case 0:
                break;
            default:
                if ((decodeSeed + 5) % 2 != 0) {}
                isEmpty = true;
                break;
        }
        this.setEmpty(isEmpty);
    }

    private String getTag() {
        String head = decodeString(130, '\u90a8', 21).intern() + this.tag;
        String tail = decodeString(151, '\udf92', 1).intern();
        return head + tail;
    }
}
