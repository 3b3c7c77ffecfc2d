/*
 * Holds one shared SDK configuration: base URL, API key, session token, client id, platform, name
 * and two route paths. Defaults are decoded from int tables through BlockCipher.decipher when the
 * single instance is built. Setters then replace values, and buildUrl joins the base URL, a
 * decoded separator and a path.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

public class SdkConfig {
    private static int[] decodeKey = { };
    private static SdkConfig instance = null;

    // sdk config
    private String baseUrl = decodeString(new int[] {  }, 24).intern();
    private String apiKey = decodeString(new int[] {  }, 22).intern();
    /**
     * Starts empty, so hasSessionToken is false until setSessionToken gets a non-empty value.
     */
    private String sessionToken = "";
    /**
     * Stays null until setClientId is called.
     */
    private String clientId = null;	// sdk client id

    private String platform = decodeString(new int[] {  }, 7).intern();
    private String sdkName = decodeString(new int[] {  }, 15).intern();

    // sdk routes
    private String ingestPath = decodeString(new int[] {  }, 10).intern();
    private String logPath = decodeString(new int[] {  }, 15).intern();

    /**
     * Synchronized, so concurrent first calls still create exactly one instance; the setters are
     * not synchronized.
     */
    public synchronized static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    private SdkConfig() {
    }

    public final void setSessionToken(String token) {
        this.sessionToken = token;
    }

    public final boolean hasSessionToken() {
        return !TextUtils.isEmpty(this.sessionToken);
    }

    public final String buildUrl(String path) {
        // A null base URL or path becomes empty, so buildUrl(null) still yields the base URL plus
        // the separator.
        return (this.baseUrl != null ? this.baseUrl : "")
                + decodeString(new int[] {  }, 1).intern()
                + (path != null ? path : "");
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    public final void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    public final void setApiKey(String key) {
        this.apiKey = key;
    }

    public final String getSessionToken() {
        return this.sessionToken;
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public final String getSdkName() {
        return this.sdkName;
    }

    public final String getIngestPath() {
        return this.ingestPath;
    }

    public final String getLogPath() {
        return this.logPath;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    private static String decodeString(int[] table, int length) {
        char[] v = new char[4];
        char out[] = new char[table.length << 1];
        // Cloned so decipher works on a private copy and the shared key array stays unchanged.
        int key[] = decodeKey.clone();
        // Each pair of ints becomes one four-char block, high 16 bits before low: {0x00010002,
        // 0x00030004} gives v = {1, 2, 3, 4} before deciphering. The table needs an even length.
        for (int i = 0; i < table.length; i += 2) {
            v[0] = (char) (table[i] >>> 16);
            v[1] = (char) table[i];
            v[2] = (char) (table[i + 1] >>> 16);
            v[3] = (char) (table[i + 1]);
            BlockCipher.decipher(v, key);
            out[(i << 1)] = v[0];
            out[(i << 1) + 1] = v[1];
            out[(i << 1) + 2] = v[2];
            out[(i << 1) + 3] = v[3];
        }
        // length trims the padded output and may not exceed twice table.length.
        return new String(out, 0, length);
    }

}
