package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

public final class KeevaStore {
    private Keeva keeva;

    public KeevaStore(String eventQueue, String cryptKey) {
        KeevaConfig.logDebug = KeevaConfig.logDebug | LogUtils.logDebug;
        SdkCore instance = SdkCore.getInstance();
        Context context = instance.getContext();
        this.keeva = new Keeva(context, eventQueue, cryptKey);
    }

    public final int count(String prefix) {
        int count = this.keeva.countForNonEncryptedQuery(prefix);
        return count;
    }

    public final HashMap<String, String> queryAll(String prefix) {
        HashMap<String, String> res = this.keeva.getForNonEncryptedQuery(prefix);
        return res;
    }

    public final HashMap<String, String> queryPage(String prefix, int maxCount) {
        HashMap<String, String> dbRes = this.keeva.getForNonEncryptedQuery(prefix, maxCount);
        return dbRes;
    }

    public final String get(String key) {
        String item = this.keeva.getForNonEncryptedKey(key);
        return item;
    }

    public final void remove(String key) {
        this.keeva.removeForNonEncryptedKey(key);
    }

    public final void put(String key, String value) {
        this.keeva.putForNonEncryptedKey(key, value);
    }
}
