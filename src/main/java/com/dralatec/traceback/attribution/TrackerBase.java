package com.dralatec.traceback.attribution;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the ads shown in web views: it wraps their clients and posts, through LocalEventManager under its
 * formatted event names, the display and close of an ad with the web view and the source as params.
 */
abstract class TrackerBase {
    private static final String TAG = "TrackerBase";
    private static final String KEY_VIEW_CLASS = "view_class";
    private static final String KEY_VIEW_HASH = "view_hash";
    private static final String KEY_VIEW_URL = "view_url";

    String eventSuffix;
    boolean trackClicks = true;
    boolean openLinksExternally;
    List<String> clickUrlPrefixes;

    private String extraData;
    private boolean appendData;
    private List<String> exclusions;
    private boolean attached;
    private boolean viewReady;
    private boolean displayReported;
    private final ArrayList<String> hashes = new ArrayList<>();
    private final WeakHashMap<WebView, Boolean> webViews = new WeakHashMap<>();
    private WeakReference<WebView> currentWebView = new WeakReference<>(null);

    TrackerBase(String prefix) {
        this.eventSuffix = prefix;
    }

    protected abstract String getEventName(String eventName);

    protected abstract boolean isAsync();

    /** Whether the tracked ad is gone, so that its web views report nothing more. */
    protected abstract boolean isDispatched();

    /**
     * @param extraData           JSON merged into the event data when appendData
     * @param exclusions          keys left out of the event data
     * @param capture             whether web views are looked for and their clicks tracked
     * @param attach              whether web views are still looked for once some are found
     * @param clickUrlPrefixes    the URLs whose clicks are tracked, or null for all
     * @param openLinksExternally whether clicked links open outside the app
     */
    final void applyConfig(String extraData, boolean appendData, boolean encodeData, List<String> extractFlags, List<String> exclusions,
            boolean capture, boolean attach, List<String> clickUrlPrefixes, boolean openLinksExternally) {
        this.extraData = extraData;
        this.appendData = appendData;
        this.exclusions = exclusions;
        this.trackClicks = capture;
        this.attached = attach;
        this.clickUrlPrefixes = clickUrlPrefixes;
        this.openLinksExternally = openLinksExternally;
    }

    final void clearCache() {
        hashes.clear();
        viewReady = false;
        displayReported = false;
    }

    final void recordHash(String hash) {
        hashes.add(hash);
    }

    final boolean hasWebViews() {
        return !webViews.isEmpty();
    }

    final boolean isViewReady() {
        return viewReady;
    }

    final boolean isCapturing() {
        return trackClicks;
    }

    final boolean isAttached() {
        return attached;
    }

    final boolean isDisplayReported() {
        return displayReported;
    }

    final boolean keepsOriginalUrl() {
        return displayReported;
    }

    final WebView currentWebView() {
        return currentWebView.get();
    }

    /** Wraps the web view's current clients in tracking ones, once. */
    final void registerWebView(WebView webView) {
        if (webViews.put(webView, true) != null) {
            return;
        }
        WebViewClient client = (WebViewClient) IntegrationUtils.findFieldValue(webView,
                new WebViewClientFieldGetter(this), new WebViewClientChecker(this));
        webView.setWebViewClient(new TrackingWebViewClient(this, client, "setWebViewClient"));
        WebChromeClient chromeClient = (WebChromeClient) IntegrationUtils.findFieldValue(webView,
                new ChromeClientFieldGetter(this), new ChromeClientChecker(this));
        webView.setWebChromeClient(new TrackingChromeClient(this, chromeClient, "setWebChromeClient"));
    }

    protected void reportWebView(WebView view) {
        currentWebView = new WeakReference<>(view);
    }

    protected void onWebViewEvent(WebView view, Object source) {
        dispatchEvent(new JSONObject(), view, source);
    }

    protected void onWebViewStop(WebView view, Object source) {
        post(LocalEventConsts.EVENT_INTG_AD_CLOSED, buildCustomEventData(new JSONObject()), view, source);
        currentWebView = new WeakReference<>(null);
        displayReported = false;
    }

    final void dispatchEvent(JSONObject data, WebView view, Object source) {
        if (view != null) {
            reportWebView(view);
        }
        post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, buildCustomEventData(data), view, source);
    }

    /** Dispatches the display for a web view other than the current one. */
    final void dispatchEventOnce(JSONObject data, WebView view, Object source) {
        if (view != currentWebView()) {
            dispatchEvent(data, view, source);
        }
    }

    final String formatEventName(String eventName) {
        return eventName + "_" + eventSuffix;
    }

    /** A page loaded in a web view: the ad in it is ready, and a new web view's display is dispatched. */
    final void handlePageLoad(WebView view) {
        viewReady = true;
        if (!isDispatched()) {
            dispatchEventOnce(new JSONObject(), view, view);
        }
    }

    final void reportDisplay(JSONObject data, WebView view, JSONObject viewData) {
        displayReported = true;
        EventUtils.mergeJson(data, viewData);
        dispatchEvent(data, view, view);
    }

    final void updateDisplay(JSONObject data, WebView view, JSONObject viewData) {
        EventUtils.mergeJson(data, viewData);
        post(LocalEventConsts.EVENT_IMP_EXTRA, buildCustomEventData(data), view, view);
    }

    /** A click or other event of the ad in the web view. */
    final void processEvent(JSONObject data, WebView view, WebViewClient client, JSONObject viewData) {
        if (!isDispatched()) {
            EventUtils.mergeJson(data, viewData);
            post(LocalEventConsts.EVENT_AD_CLICKED, buildCustomEventData(data), view, client);
        }
    }

    /** A message that the ad's page sent through the chrome client. */
    final void processChromeEvent(JSONObject params, WebView view, WebChromeClient client, JSONObject viewData) {
        if (!isDispatched()) {
            EventUtils.mergeJson(params, viewData);
            post(LocalEventConsts.EVENT_CUSTOM, buildCustomEventData(params), view, client);
        }
    }

    /** The data with the configured extra data, without the excluded keys, and with the recorded hashes. */
    final JSONObject buildCustomEventData(JSONObject data) {
        JSONObject result = EventUtils.copyJson(data);
        try {
            if (appendData && !TextUtils.isEmpty(extraData)) {
                EventUtils.mergeJson(result, new JSONObject(extraData));
            }
            if (!hashes.isEmpty()) {
                result.put(LocalEventConsts.EVENT_KEY_AD_HASH, TextUtils.join("-", hashes));
            }
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Unreadable extra data: " + extraData);
        }
        if (exclusions != null) {
            for (String key : exclusions) {
                result.remove(key);
            }
        }
        return result;
    }

    static JSONObject getViewData(WebView view) {
        JSONObject data = new JSONObject();
        try {
            data.put(KEY_VIEW_CLASS, view.getClass().getName())
                    .put(KEY_VIEW_HASH, Integer.toHexString(view.hashCode()))
                    .put(KEY_VIEW_URL, view.getUrl());
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Could not describe " + view);
        }
        return data;
    }

    /** The parameters of a URL query, decoded. */
    static JSONObject parseQuery(String query) {
        JSONObject data = new JSONObject();
        Uri uri = Uri.parse("?" + query);
        try {
            for (String name : uri.getQueryParameterNames()) {
                data.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Unreadable query: " + query);
        }
        return data;
    }

    private void post(final String eventName, final JSONObject data, final Object... params) {
        if (isAsync()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LocalEventManager.post(getEventName(eventName), data, params);
                }
            });
        } else {
            LocalEventManager.post(getEventName(eventName), data, params);
        }
    }
}
