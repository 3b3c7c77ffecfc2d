/*
 * Wraps a WebChromeClient so that each JavaScript prompt is reported to the tracker before the
 * wrapped client handles it. The prompt message and a method name are passed to processChromeEvent
 * together with the view and its view data. Any exception on that path is logged, and the prompt
 * still goes on to the superclass.
 */
package com.dralatec.traceback.attribution;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;

import org.json.JSONObject;

final class TrackingChromeClient extends WrappedChromeClient {

    private static char cipherMask = '\ud302';

    private TrackerBase tracker;

    /**
     * Decodes an obfuscated string constant with a rolling key.
     */
    private static String decode(int shift, char key, String seed, String state, String encoded) {
        char[] input = encoded.toCharArray();
        char[] keyChars = seed.toCharArray().clone();
        char[] stateChars = state.toCharArray().clone();
        // The caller's key and shift change the first key character and the third state character
        // before any round runs, so the same encoded text gives different output for different
        // arguments.
        keyChars[0] ^= key;
        stateChars[2] += (char) shift;

        int length = input.length;
        char[] output = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output character uses the key array as it stands after the mixing round for
            // that index, so the rounds must run in order from index zero.
            MixRound.mix(keyChars, stateChars, i);
            output[i] = (char) ((long) (input[i] ^ keyChars[(i + 3) % 4]) ^ cipherMask);
        }
        return new String(output);
    }

    TrackingChromeClient(TrackerBase tracker, WebChromeClient client, String method) {
        super(client, method);
        this.tracker = tracker;
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            // The message is nested one level down: params holds a single object with the prompt
            // message and the prompt method name.
            JSONObject wccMessage = new JSONObject();
            wccMessage.put(LocalEventConsts.EVENT_KEY_WCC_MESSAGE, message);
            wccMessage.put(LocalEventConsts.EVENT_KEY_WCC_METHOD_NAME, LocalEventConsts.WCC_METHOD_ON_JS_PROMPT);

            JSONObject params = new JSONObject();
            params.put(LocalEventConsts.EVENT_KEY_WCC_PARAMS, wccMessage);

            tracker.processChromeEvent(params, view, this, TrackerBase.getViewData(view));
        } catch (Exception e) {
            ErrorLogger.logError(decode(0, '\0', "", "\0\0\0\0", "").intern(),
                    decode(1739241768, '\u170f', "", "\0\0\0\0", "").intern(), e, false);
        }

        // The returned value always comes from the wrapped chain, whether or not reporting
        // succeeded.
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

}
