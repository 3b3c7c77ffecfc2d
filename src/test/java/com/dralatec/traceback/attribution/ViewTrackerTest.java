/*
 * Checks ViewTracker against a live activity. setUp builds an AdView holding a WebView that
 * already has the app's own clients, registers recording events under the tracker's formatted
 * event names, and brings the activity to visible. The tests then check four things: showing the
 * ad view posts a display with the web view and the ad view; the tracker swaps in its tracking
 * clients, which still call the app's clients; a JS prompt reaches the tracker as a custom event;
 * and destroying the activity posts the close.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewTrackerTest {
    /** An ad view of an ad network: it holds the WebView that shows the ad. */
    public static class AdView extends FrameLayout {
        public AdView(Context context) {
            super(context);
        }
    }

    /**
     * This log records the app's own client callbacks, so the tests can see that the tracking
     * clients pass calls on.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> displayed = new ArrayList<>();
    private final List<Object[]> closed = new ArrayList<>();
    /**
     * The data from all three registrations goes here, so the prompt test reads its last entry.
     */
    private final List<JSONObject> custom = new ArrayList<>();
    private ActivityController<Activity> controller;
    private ViewTracker tracker;
    private AdView adView;
    private WebView webView;
    private String suffix;

    /**
     * Returns an event that records its params and data into the given lists, which lets several
     * registrations share one data list.
     */
    private LocalEvent recordTo(final List<Object[]> params, final List<JSONObject> data) {
        return new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... eventParams) {
                params.add(eventParams);
                data.add(eventData);
            }
        };
    }

    /** Shows an activity with the ad view, whose web view has the app's clients, under a ViewTracker. */
    @Before
    public void setUp() throws Exception {
        CoreReset.reset();
        // Each setUp gives the tracker a different suffix, taken from nanoTime.
        suffix = "vt" + System.nanoTime();
        tracker = new ViewTracker(AdView.class.getName(), suffix);
        LocalEventManager.register(tracker.formatEventName(LocalEventConsts.EVENT_INTG_AD_DISPLAYED), recordTo(displayed, custom));
        LocalEventManager.register(tracker.formatEventName(LocalEventConsts.EVENT_INTG_AD_CLOSED), recordTo(closed, custom));
        // The params of custom events go to a list that nothing reads, and only their data is
        // checked.
        LocalEventManager.register(tracker.formatEventName(LocalEventConsts.EVENT_CUSTOM), recordTo(new ArrayList<Object[]>(), custom));
        shadowOf(Looper.getMainLooper()).idle();

        controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        adView = new AdView(activity);
        webView = new WebView(activity);
        // The app's clients are set before the view is shown, so the tracker finds them already in
        // place when it wraps the web view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                calls.add("app started " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                calls.add("app finished " + url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                calls.add("app prompt " + message);
                return true;
            }
        });
        adView.addView(webView);
        activity.setContentView(adView);
        // Reaching visible shows the ad view, and after idle the tracker has posted one display.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shownAdViewPostsItsDisplayWithTheWrappedWebViewAndItsRemovalTheClose() {
        assertEquals(1, displayed.size());
        // The params carry the web view at index 0 and the ad view at index 1.
        assertSame(webView, displayed.get(0)[0]);
        assertSame(adView, displayed.get(0)[1]);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof TrackingWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof TrackingChromeClient);
        assertEquals(0, closed.size());

        // Destroying the activity posts one close, with the web view first in its params.
        controller.pause().stop().destroy();
        assertEquals(1, closed.size());
        assertSame(webView, closed.get(0)[0]);
    }

    @Test
    public void pageStartAndFinishReachTheTrackerAndTheAppsClient() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The view is not ready until a page has finished through the tracking client.
        assertFalse(tracker.isViewReady());
        client.onPageStarted(webView, "https://ad.example/a", null);
        client.onPageFinished(webView, "https://ad.example/a");
        assertEquals("[app started https://ad.example/a, app finished https://ad.example/a]", calls.toString());
        assertTrue(tracker.isViewReady());
        // Loading a page does not post a second display.
        assertEquals(1, displayed.size());
    }

    @Test
    public void jsPromptGoesToTheTrackerAndToTheAppsClient() throws Exception {
        // A null result is passed, and the true returned is the app's own answer.
        boolean handled = shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://ad.example/a", "hello", "", null);
        assertTrue(handled);
        assertEquals("[app prompt hello]", calls.toString());
        // The prompt arrives as custom data whose params object holds the method name and the
        // message.
        JSONObject prompt = custom.get(custom.size() - 1).getJSONObject(LocalEventConsts.EVENT_KEY_WCC_PARAMS);
        assertEquals("hello", prompt.getString(LocalEventConsts.EVENT_KEY_WCC_MESSAGE));
        assertEquals(LocalEventConsts.WCC_METHOD_ON_JS_PROMPT, prompt.getString(LocalEventConsts.EVENT_KEY_WCC_METHOD_NAME));
    }
}
