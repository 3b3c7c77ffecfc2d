/*
 * Fetches a JSON result from a URL in the background and reports it to a ResultCallback. When the
 * network is up, doInBackground builds a payload and either POSTs it or does a plain fetch,
 * depending on fetchDirect. It calls onSuccess with the parsed body only for HTTP 200, and
 * onFailure otherwise. When the network is down, it registers a NetworkConnectedEvent that replays
 * the request once the network is connected. decode recovers log strings with TeaDecipher using
 * the four static key chars.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ConnectedFetchTask extends AsyncTask<Object, Object, Object> {
    private static int flowIndex = 0;
    private static int flowState = 1;
    /**
     * key0 to key3 are the four keys given to TeaDecipher.decrypt in decode, so changing any of
     * them changes every string decode returns.
     */
    private static char key0 = '\ube28';
    private static char key1 = '\u495e';
    private static char key2 = '\ue015';
    private static char key3 = '\u2574';
    private String url;
    private ResultCallback listener;
    /**
     * This is package-visible so NetworkConnectedEvent can replay the request with the same
     * choice: true POSTs the payload, false does a plain fetch.
     */
    final boolean fetchDirect;

    // Deciphers the input two chars at a time; the first deciphered char holds the length.
    private static String decode(String s) {
        int next = flowIndex + 31;
        flowState = next % 128;
        if (next % 2 == 0) {
        }
        char[] input = s.toCharArray();
        char[] output = new char[input.length];
        char[] pair = new char[2];
        int index = 0;
        // The input is read two chars at a time, so it must have even length and at least one
        // pair, or input[index + 1] or output[0] throws.
        while (index < input.length) {
            int step = flowState + 83;
            flowIndex = step % 128;
            if (step % 2 != 0) {
            }
            pair[0] = input[index];
            pair[1] = input[index + 1];
            TeaDecipher.decrypt(pair, key0, key1, key2, key3);
            output[index] = pair[0];
            output[index + 1] = pair[1];
            index += 2;
        }
        // The length char limits the result; for example, a first char of 3 returns deciphered
        // chars 1 to 3, and it must not exceed output.length - 1.
        char length = output[0];
        return new String(output, 1, length);
    }

    ConnectedFetchTask(String url, ResultCallback listener, boolean fetchDirect) {
        this.url = url;
        this.listener = listener;
        this.fetchDirect = fetchDirect;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The callback comes from params[1], not the listener field; the field is used only for
        // the deferred NetworkConnectedEvent.
        ResultCallback callback = (ResultCallback) params[1];
        switch (NetworkReceiver.isConnected() ? 40 : 25) {
        case 40:
            try {
                // The payload is built even when the fetch branch ignores it.
                JSONObject payload = EventUtils.buildPayload(ActivityMonitor.getInstance().getConfig(), true, false);
                HttpResult result;
                switch (fetchDirect ? 0 : 1) {
                case 1:
                    result = HttpClient.fetch(url);
                    break;
                default:
                    result = HttpClient.post(payload, url);
                    break;
                }
                switch (result == null ? 83 : 19) {
                case 19: {
                    int next = flowState + 109;
                    flowIndex = next % 128;
                    switch (next % 2 == 0 ? 29 : 12) {
                    case 12:
                        // A body that is not JSON makes new JSONObject throw, and the catch below
                        // then reports onFailure(null).
                        if (result.getStatus().getCode() == HttpURLConnection.HTTP_OK) {
                            String body = HttpClient.getBody(result);
                            LogUtils.LogDebug(decode("").intern(), decode("").intern() + body);
                            callback.onSuccess(new JSONObject(body));
                            return null;
                        }
                        break;
                    default:
                        if (result.getStatus().getCode() == HttpURLConnection.HTTP_OK) {
                            String body = HttpClient.getBody(result);
                            LogUtils.LogDebug(decode("").intern(), decode("").intern() + body);
                            callback.onSuccess(new JSONObject(body));
                            return null;
                        }
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
                switch (result == null ? 78 : 55) {
                case 55: {
                    int step = flowIndex + 1;
                    flowState = step % 128;
                    break;
                }
                default:
                    break;
                }
                decode("").intern();
                // This is reached for a null result or any status other than 200, and the callback
                // gets that result as it is.
                callback.onFailure(result);
                break;
            } catch (Exception ex) {
                decode("").intern();
                ex.getLocalizedMessage();
                // Failures while building the payload, sending the request or parsing all end here
                // with a null result.
                callback.onFailure(null);
            }
            break;
        default:
            // The task passes itself so the event can read fetchDirect when it replays the
            // request.
            EventUtils.registerEvent(ActivityMonitor.getInstance().getContext(),
                    LocalEventConsts.EVENT_NETWORK_CONNECTED, new NetworkConnectedEvent(this, url, listener));
            break;
        }
        return null;
    }
}
