/*
 * Wraps a WebViewClient to report page loads, clicks and bridge calls to a shared TrackerBase.
 * Page callbacks drive handlePageLoad. Navigations to the bridge prefix are consumed and sent, by
 * method name, to display reporting, event processing, custom events or error logging. Other
 * navigations may be posted as clicks and then either deferred to the wrapped chain or opened in
 * an external activity. Four flags and a baseline original URL, kept across callbacks, decide
 * whether a click counts as a redirect.
 */
package com.dralatec.traceback.attribution;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackingWebViewClient extends WrappedWebViewClient {

    private static long cipherKey = 5900181592594100752L;
    private static char[] cipherTable = {};

    private TrackerBase tracker;
    /**
     * Set by any bridge URL so that onPageFinished does not call handlePageLoad a second time.
     * onPageStarted clears it.
     */
    private boolean pageLoaded = false;
    /**
     * True after the wrapped chain lets the WebView load a URL itself. shouldReport counts it as a
     * redirect, and onPageFinished clears it.
     */
    private boolean redirected = false;
    /**
     * Together with pageFinished, marks a page that started again after a click or a finish, which
     * shouldReport also counts as a redirect.
     */
    private boolean pageStarting = false;
    private boolean pageFinished = false;
    /**
     * Baseline for redirect detection. It is set once from the first finished page or tracked
     * click, and overwritten by each display bridge call.
     */
    private String originalUrl = null;

    /**
     * Decodes an obfuscated string constant from the cipher table.
     */
    private static String decode(int offset, char key, int length) {
        char[] output = new char[length];
        for (int i = 0; i < length; i++) {
            output[i] = (char) (cipherTable[offset + i] ^ i * cipherKey ^ key);
        }
        return new String(output);
    }

    TrackingWebViewClient(TrackerBase tracker, WebViewClient client, String method) {
        super(client, method);
        this.tracker = tracker;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // handlePageLoad runs here and again at finish, unless a bridge URL arrives in between.
        pageLoaded = false;
        pageStarting = true;

        tracker.handlePageLoad(view);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (!pageLoaded) {
            tracker.handlePageLoad(view);
        }

        pageStarting = false;
        redirected = false;
        pageFinished = true;

        if (originalUrl == null) {
            originalUrl = view.getOriginalUrl();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
        boolean override;

        // Bridge URLs are consumed. If the wrapped client is itself a WrappedWebViewClient, its
        // answer is used; otherwise loading is overridden so the WebView never opens the bridge
        // URL.
        if (handleBridgeUrl(view, stringUrl)) {

            if ((super.getWrappedWebViewClient() instanceof WrappedWebViewClient)) {
                override = super.getWrappedWebViewClient().shouldOverrideUrlLoading(view, stringUrl);
            } else {
                override = true;
            }

        } else {
            trackClick(view, stringUrl);

            // When wrapping, or when links stay in the WebView, the wrapped chain decides, and a
            // false answer is recorded as a redirect. Otherwise loading is overridden only if an
            // external activity was started.
            if (isWrapping() || !tracker.openLinksExternally) {
                redirected = !super.shouldOverrideUrlLoading(view, stringUrl);
                override = !redirected;
            } else {
                override = openExternal(view, stringUrl);
            }

        }

        return override;
    }

    @RequiresApi(api = 24)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean override;

        // Same flow as the string overload, with the URL read from the request.
        String stringUrl = request.getUrl().toString();

        if (handleBridgeUrl(view, stringUrl)) {

            if ((super.getWrappedWebViewClient() instanceof WrappedWebViewClient)) {
                override = super.getWrappedWebViewClient().shouldOverrideUrlLoading(view, request);
            } else {
                override = true;
            }

        } else {
            trackClick(view, stringUrl);

            if (isWrapping() || !tracker.openLinksExternally) {
                redirected = !super.shouldOverrideUrlLoading(view, request);
                override = !redirected;
            } else {
                override = openExternal(view, stringUrl);
            }

        }

        return override;
    }

    private boolean openExternal(WebView view, String url) {
        boolean result = true;

        Context context = view.getContext();

        // Cleared because the WebView does not load this URL itself.
        redirected = false;

        Intent intent;
        try {
            // An unparsable URI returns false, so the WebView loads it instead.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            return false;
        }

        // Adding a category and clearing the component, on the selector too, means the target
        // activity is resolved through intent filters and not by a named component.
        intent.addCategory(decode(0, '\ua0ff', 33).intern());
        intent.setComponent(null);

        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(decode(0, '\ua0ff', 33).intern());
            selector.setComponent(null);
        }

        // An extra carries this app's package name to the receiving activity.
        intent.putExtra(decode(33, '\ue2f2', 34).intern(), context.getPackageName());

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no matching activity, false lets the WebView load the URL itself.
            result = false;
        }

        return result;
    }

    private void trackClick(WebView view, String stringUrl) {
        if (tracker.trackClicks) {

            // Unless the tracker keeps its own original URL, the first tracked click records the
            // page's original URL as the redirect baseline.
            if (!tracker.keepsOriginalUrl() && (originalUrl == null)) {
                originalUrl = view.getOriginalUrl();
            }

            // a) check patterns
            if ((tracker.clickUrlPrefixes != null) && !tracker.clickUrlPrefixes.isEmpty()) {

                // Only the first matching prefix posts a click, so a URL that matches two prefixes
                // is reported once.
                for (String pattern : tracker.clickUrlPrefixes) {
                    if (stringUrl.startsWith(pattern)) {
                        boolean shouldReport = shouldReport(view);
                        postClick(view, stringUrl, shouldReport);
                        break;
                    }
                }

            } else { // b) no patterns, report every URL
                boolean shouldReport = shouldReport(view);
                postClick(view, stringUrl, shouldReport);
            }

        }

        // Runs even when click tracking is off. If onPageStarted fires next and a further click
        // arrives before onPageFinished, pageStarting and pageFinished are both true, and that
        // click is reported as a redirect.
        pageFinished = true;
        pageStarting = false;
    }

    private boolean shouldReport(WebView view) {
        boolean result;

        // - a redirect was already detected, or the page started again after finishing
        // - we are now at a different URL (redirect)
        result = redirected ||
                (pageStarting && pageFinished) ||
                ((view.getOriginalUrl() != null) && (originalUrl != null) &&
                        !view.getOriginalUrl().equals(originalUrl));

        return result;
    }

    private boolean handleBridgeUrl(WebView view, String stringUrl) {
        // Starts true, so any bridge URL is consumed, including one with an unrecognised method
        // name.
        boolean overrideResult = true;

        if (stringUrl.startsWith(decode(67, '\0', 9).intern())) {
            pageLoaded = true;

            // For a URL made of the prefix, a name and "?x=1", method becomes the name and query
            // becomes "x=1". Without '?', the whole remainder is the method and the query is
            // empty.
            stringUrl = stringUrl.substring(stringUrl.indexOf(decode(67, '\0', 9).intern()) + decode(67, '\0', 9).intern().length());
            int queryStart = stringUrl.indexOf('?');
            String method = queryStart < 0 ? stringUrl : stringUrl.substring(0, queryStart);
            String query = queryStart < 0 ? "" : stringUrl.substring(queryStart + 1);

            JSONObject data;
            if (method.equals(decode(76, '\u7690', 6).intern())) {
                // A display call resets the redirect baseline. It then reports the first display
                // or updates one already reported.
                originalUrl = view.getOriginalUrl();
                data = TrackerBase.parseQuery(query);
                if (tracker.isDisplayReported()) {
                    tracker.updateDisplay(data, view, TrackerBase.getViewData(view));
                } else {
                    tracker.reportDisplay(data, view, TrackerBase.getViewData(view));
                }
            } else if (method.equals(decode(82, '\u368d', 6).intern())) {
                data = TrackerBase.parseQuery(query);
                tracker.processEvent(data, view, this, TrackerBase.getViewData(view));
            } else if (method.equals(decode(88, '\0', 6).intern())) {
                data = TrackerBase.parseQuery(query);
                LocalEventManager.post(LocalEventConsts.EVENT_CUSTOM + decode(94, '\0', 1).intern() + tracker.eventSuffix,
                        tracker.buildCustomEventData(data), view, TrackerBase.getViewData(view));
            } else if (method.equals(decode(95, '\0', 6).intern())) {
                data = TrackerBase.parseQuery(query);
                // optString yields an empty string for any missing key, so all four arguments are
                // non-null.
                ErrorLogger.logMessage(data.optString(decode(101, '\0', 6).intern()),
                        data.optString(decode(107, '\0', 6).intern()),
                        data.optString(decode(113, '\0', 6).intern()),
                        data.optString(decode(119, '\u6283', 6).intern()));
            }
        } else {
            overrideResult = false;
        }

        return overrideResult;
    }

    private void postClick(WebView view, String stringUrl, boolean redirect) {
        // The redirect flag is added only when true. If a put fails, the error is logged and the
        // partly filled data is still passed to processEvent.
        JSONObject data = new JSONObject();
        try {
            data.put(LocalEventConsts.EVENT_KEY_CLICK_URL, stringUrl);
            data.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decode(125, '\0', 3).intern());
            data.put(LocalEventConsts.EVENT_KEY_ORIGINAL_URL, view.getOriginalUrl());
            if (redirect) {
                data.put(LocalEventConsts.EVENT_KEY_IS_REDIRECT, true);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(128, '\ucbf3', 22).intern(), decode(150, '\u01af', 27).intern() + e.getLocalizedMessage());
        }

        tracker.processEvent(data, view, this, TrackerBase.getViewData(view));
    }

}
