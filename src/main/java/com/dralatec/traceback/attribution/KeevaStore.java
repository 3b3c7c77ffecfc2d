/*
 * Wraps a Keeva store opened with the SDK context, a store name and a crypt key. Every method
 * passes straight to Keeva's non-encrypted key or query operations.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

public final class KeevaStore {
    private Keeva keeva;

    public KeevaStore(String name, String cryptKey) {
        // OR-ing keeps Keeva debug logging on if it was already on, and turns it on when the SDK's
        // debug flag is set.
        KeevaConfig.logDebug = KeevaConfig.logDebug | LogUtils.logDebug;
        this.keeva = new Keeva(SdkCore.getInstance().getContext(), name, cryptKey);
    }

    public final int count(String prefix) {
        return this.keeva.countForNonEncryptedQuery(prefix);
    }

    public final HashMap<String, String> queryAll(String prefix) {
        return this.keeva.getForNonEncryptedQuery(prefix);
    }

    /**
     * Passes maxCount on with the prefix; EventQueue.loadEvents uses this to read stored events a
     * page at a time.
     */
    public final HashMap<String, String> queryPage(String prefix, int maxCount) {
        return this.keeva.getForNonEncryptedQuery(prefix, maxCount);
    }

    public final String get(String key) {
        return this.keeva.getForNonEncryptedKey(key);
    }

    public final void remove(String key) {
        this.keeva.removeForNonEncryptedKey(key);
    }

    public final void put(String key, String value) {
        this.keeva.putForNonEncryptedKey(key, value);
    }
}
