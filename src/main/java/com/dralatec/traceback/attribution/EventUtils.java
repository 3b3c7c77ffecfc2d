/*
 * Holds static helpers for the attribution code. They register LocalEvents either directly with
 * LocalEventManager or through EventBus, and they start background fetches and build the common
 * request payload. They also copy and merge JSON, and read app ids and hosts out of store and web
 * links. The rest list fields by reflection and supply the device id, SHA-256 hex digests and the
 * clock.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventUtils {
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_SDK = "sdk";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_MODEL = "model";
    private static final String KEY_SESSION = "session";

    public static void registerLocalEvent(Context context, String name, LocalEvent event) {
        // Direct delivery: a LocalEventManager.post under this name calls the event on the
        // poster's thread.
        LocalEventManager.register(name, event);
    }

    public static void registerEvent(Context context, String name, LocalEvent event) {
        // Goes through EventBus instead, so the event runs on the main thread, with data from the
        // intent's user info and no params.
        EventBus.getInstance(context).register(event.getBroadcastReceiver(), name);
    }

    public static void sendRequest(String url, ResultCallback callback) {
        // Defaults fetchDirect to true.
        sendRequest(url, callback, true);
    }

    /** Fetches the URL in the background: posts the SDK's payload to it when fetchDirect, else gets it. */
    public static void sendRequest(String url, ResultCallback callback, boolean fetchDirect) {
        // Runs on the shared thread pool, so several fetches can run at once.
        new ConnectedFetchTask(url, callback, fetchDirect).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, callback);
    }

    /** What every request tells the server: the SDK and app, and the device or the session. */
    public static JSONObject buildPayload(SdkConfig config, boolean withDevice, boolean withSession) throws JSONException {
        JSONObject payload = new JSONObject()
                .put(KEY_API_KEY, config.getApiKey())
                .put(KEY_CLIENT_ID, config.getClientId())
                .put(KEY_SDK, config.getSdkName())
                .put(KEY_PLATFORM, config.getPlatform())
                .put(KEY_PACKAGE, SdkCore.getInstance().getContext().getPackageName());
        if (withDevice) {
            payload.put(KEY_OS_VERSION, Build.VERSION.SDK_INT).put(KEY_MODEL, Build.MODEL);
        }
        // The session token goes in only when asked for and when the config has one;
        // ActivityMonitor's batches ask for the session but not the device fields.
        if (withSession && config.hasSessionToken()) {
            payload.put(KEY_SESSION, config.getSessionToken());
        }
        return payload;
    }

    public static JSONObject copyJson(JSONObject json) {
        return IntegrationUtils.copyJSONObject(json);
    }

    public static void mergeJson(JSONObject target, JSONObject source) {
        try {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Copies shallowly: a key present in both objects takes the source's value, and
                // nested objects are shared.
                target.put(key, source.get(key));
            }
        } catch (JSONException e) {
            // keys come from the source itself
        }
    }

    /** The app package that a store link points at, or null. */
    public static String extractPackageName(String url) {
        Uri uri = parse(url);
        if (uri == null) {
            return null;
        }
        if ("market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost())) {
            return uri.getQueryParameter("id");
        }
        return "amzn".equals(uri.getScheme()) ? uri.getQueryParameter("p") : null;
    }

    /** The Amazon app id (ASIN) that a store link points at, or null. */
    public static String extractAmazonId(String url) {
        Uri uri = parse(url);
        // Accepts the amzn scheme or any host containing "amazon.", then returns the asin
        // parameter, which is null when the link has none.
        if (uri == null || !("amzn".equals(uri.getScheme()) || (uri.getHost() != null && uri.getHost().contains("amazon.")))) {
            return null;
        }
        return uri.getQueryParameter("asin");
    }

    /** The host of a web link, or null. */
    public static String extractDomain(String url) {
        Uri uri = parse(url);
        return uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) ? uri.getHost() : null;
    }

    private static Uri parse(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Android's getQueryParameter throws on opaque URIs such as "mailto:a@b", so those are
        // turned into null here.
        return uri.isHierarchical() ? uri : null;
    }

    /** An id of the object that stays the same while it lives. */
    public static String getObjectUuid(Object object, String event) {
        // Built from the class name and the identity hash in hex, so equals overrides have no
        // effect; two different objects can share an identity hash.
        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    public static Field[] getFields(Object object, boolean withSuperclasses) {
        ArrayList<Field> fields = new ArrayList<>();
        // With superclasses, the loop walks up to Object; without them, it stops after the
        // object's own class. Subclass fields come first, so getFirstFieldOfType prefers them.
        for (Class<?> type = object.getClass(); type != null; type = withSuperclasses ? type.getSuperclass() : null) {
            fields.addAll(Arrays.asList(type.getDeclaredFields()));
        }
        return fields.toArray(new Field[0]);
    }

    public static String getUid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The SHA-256 digest of the text, in hex. */
    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, so the result is always 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Seconds since the epoch. */
    public static long currentTimestamp() {
        // Integer division drops the milliseconds; for example, 1,700,000,123,456 ms gives
        // 1,700,000,123.
        return System.currentTimeMillis() / 1000;
    }
}
