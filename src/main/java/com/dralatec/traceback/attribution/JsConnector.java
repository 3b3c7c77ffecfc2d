/*
 * Runs JavaScript in a WebView that the connector creates on first use, and posts work to the main
 * thread through a Handler. EvaluateTask starts one evaluation and passes the result string, or
 * the text of a RuntimeException thrown while starting it, to a JsCallback. CallFormatter builds
 * the script text for a function call from its arguments.
 */
package com.dralatec.traceback.attribution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.util.Arrays;

import org.json.JSONArray;

/** Evaluates scripts in a WebView of its own, on the main thread. */
public final class JsConnector {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    WebView webView;

    JsConnector(Context context) {
        this.context = context;
    }

    /**
     * Queues the task on the main looper, so an EvaluateTask posted here creates and uses the
     * WebView on the main thread, as WebView requires.
     */
    public void post(Runnable task) {
        handler.post(task);
    }

    @SuppressLint("SetJavaScriptEnabled")
    WebView getWebView() {
        if (webView == null) {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
        }
        return webView;
    }

    /** Evaluates a script and hands its JSON result to the callback. */
    public static final class EvaluateTask extends SafeRunnable {
        private final JsConnector connector;
        private final String script;
        private final JsCallback callback;

        public EvaluateTask(JsConnector connector, String script, JsCallback callback) {
            this.connector = connector;
            this.script = script;
            this.callback = callback;
        }

        @Override
        public void safeRun() {
            try {
                // evaluateJavascript returns at once; the value reaches the callback later, on the
                // main thread, as a JSON-encoded string.
                connector.getWebView().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        callback.onResult(value);
                    }
                });
            } catch (RuntimeException e) {
                // Only failures thrown while creating the WebView or starting the evaluation land
                // here, so the callback gets onError instead of onResult.
                callback.onError(e.toString());
            }
        }
    }

    /** Writes a call of a function with its arguments as JSON. */
    public static final class CallFormatter {
        /**
         * Serializes the args as a JSON array and strips its brackets. For example, format("f",
         * "a", 2) turns ["a",2] into f("a",2), and no args gives f().
         */
        public static String format(String function, Object... args) {
            String list = new JSONArray(Arrays.asList(args)).toString();
            return function + "(" + list.substring(1, list.length() - 1) + ")";
        }
    }
}
