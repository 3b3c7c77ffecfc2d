package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventItem implements Comparable {
    private static long decodeKey = 1332563030388417718L;
    private static char[] decodeTable = {};
    private JSONObject json;
    private boolean persisted;

    public EventItem(JSONObject eventData, boolean persist) throws JSONException {
        validate(eventData);
        this.json = eventData;
        this.persisted = persist;
    }

    private static void validate(JSONObject json) throws JSONException {
        if (json == null) {
            throw new NullPointerException(decodeString(20, '\u007f', 24).intern());
        } else {
            String bodyKey = decodeString(0, '\u0000', 8).intern();
            JSONObject body = json.getJSONObject(bodyKey);
            if (body == null) {
                throw new JSONException(decodeString(44, '\u09d4', 32).intern());
            } else {
                bodyKey = decodeString(0, '\u0000', 8).intern();
                String requiredField = decodeString(8, '\ub755', 4).intern();
                String requiredValue = json.getJSONObject(bodyKey).getString(requiredField);
                if (requiredValue == null) {
                    throw new JSONException(decodeString(76, '\u81c6', 24).intern());
                } else {
                    bodyKey = decodeString(0, '\u0000', 8).intern();
                    String orderField = decodeString(12, '\uf28e', 2).intern();
                    long orderValue = json.getJSONObject(bodyKey).getLong(orderField);
                    long defaultVal = 0L;
                    int orderState = orderValue == defaultVal ? 36 : 5;
                    switch (orderState) {
                        case 5:
                            String keyField = decodeString(16, '\ud264', 4).intern();
                            String storageKey = json.getString(keyField);
                            if (storageKey == null) {
                                throw new JSONException(decodeString(121, '\u0000', 24).intern());
                            }

                            return;
                        default:
                            throw new JSONException(decodeString(100, '\u0000', 21).intern());
                    }
                }
            }
        }
    }

    public final synchronized JSONObject getJson() {
        return this.json;
    }

    public final JSONObject getBody() {
        String bodyKey = decodeString(0, '\u0000', 8).intern();
        return this.getJson().optJSONObject(bodyKey);
    }

    private long getPrimaryOrder() {
        String bodyKey = decodeString(0, '\u0000', 8).intern();
        String orderField = decodeString(12, '\uf28e', 2).intern();
        return this.getJson().optJSONObject(bodyKey).optLong(orderField);
    }

    private long getSecondaryOrder() {
        String bodyKey = decodeString(0, '\u0000', 8).intern();
        String orderField = decodeString(14, '\u4e5c', 2).intern();
        return this.getJson().optJSONObject(bodyKey).optInt(orderField);
    }

    public final String getKey() {
        String keyField = decodeString(16, '\ud264', 4).intern();
        return this.getJson().optString(keyField);
    }

    @Override
    public final String toString() {
        return this.getJson().toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            EventItem that = (EventItem) o;
            String keyField = decodeString(16, '\ud264', 4).intern();
            String val = this.getJson().optString(keyField);
            String thatKeyField = decodeString(16, '\ud264', 4).intern();
            String thatVal = that.getJson().optString(thatKeyField);
            return val.equals(thatVal);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.getJson() != null ? this.getJson().optString(decodeString(16, '\ud264', 4).intern()).hashCode() : 0;
    }

    @Override
    public final int compareTo(Object obj) {
        EventItem that = (EventItem) obj;
        long thisOrder = this.getPrimaryOrder();
        long thatOrder = that.getPrimaryOrder();
        switch (thisOrder < thatOrder ? 0 : 1) {
            case 0:
                return -1;
            default:
                switch (thisOrder == thatOrder ? 1 : 0) {
                    case 0:
                        return 1;
                    case 1:
                        long thisSecondary = this.getSecondaryOrder();
                        long thatSecondary = that.getSecondaryOrder();
                        if (thisSecondary < thatSecondary) {
                            return -1;
                        } else if (thisSecondary == thatSecondary) {
                            return 0;
                        }

                        return 1;
                    default:
                        return -1;
                }
        }
    }

    // Decodes an obfuscated string constant from the table.
    private static String decodeString(int start, char xor, int len) {
        char[] str = new char[len];
        int pos = 0;

        while (true) {
            switch (pos < len ? 26 : 72) {
                case 26:
                    char posChar = (char) pos;
                    char offset = (char) ((long) posChar * decodeKey);
                    int index = start + pos;
                    char c = decodeTable[index];
                    char decoded = (char) (c ^ offset ^ xor);
                    str[pos] = decoded;
                    ++pos;
                    break;
                case 72:
                    return new String(str);
            }
        }
    }
}
