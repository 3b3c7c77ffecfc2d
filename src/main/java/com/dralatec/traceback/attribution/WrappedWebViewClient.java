package com.dralatec.traceback.attribution;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A WebViewClient that forwards the calls it overrides to the client it wraps, if any. */
class WrappedWebViewClient extends WebViewClient {
    private final WebViewClient client;

    /**
     * @param client the client it wraps, or null
     * @param method the name of the call that installed it
     */
    WrappedWebViewClient(WebViewClient client, String method) {
        this.client = client;
    }

    final WebViewClient getWrappedWebViewClient() {
        return client;
    }

    final boolean isWrapping() {
        return client != null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (client != null) {
            client.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return client != null ? client.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return client != null ? client.shouldOverrideUrlLoading(view, request) : super.shouldOverrideUrlLoading(view, request);
    }
}
