package com.dralatec.traceback.attribution;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** A WebChromeClient that forwards the calls it overrides to the client it wraps, if any. */
class WrappedChromeClient extends WebChromeClient {
    private final WebChromeClient client;

    /**
     * @param client the client it wraps, or null
     * @param method the name of the call that installed it
     */
    WrappedChromeClient(WebChromeClient client, String method) {
        this.client = client;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return client != null ? client.onJsPrompt(view, url, message, defaultValue, result)
                : super.onJsPrompt(view, url, message, defaultValue, result);
    }
}
