/*
 * Exercises several attribution pieces under Robolectric, each against a freshly reset core. These
 * are the device uid lookup and the thread its callback runs on, JsContextImpl loading a module
 * and then calling functions on the connector's WebView, the call order of the chained listeners,
 * rate limits that ActivityMonitor keeps across a reset, EventBus delivery to registered
 * LocalEvents, a fetch that waits for the network, and store-link parsing. Main-looper work runs
 * only when a test calls idle(), so each assertion comes after an explicit idle.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.UidReadyCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Callbacks append to this shared log, and several tests assert on its order.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Drops the singletons left by an earlier test, so this test builds its own core on the
        // current Application.
        CoreReset.reset();
    }

    @Test
    public void deviceUidReachesTheCallbackOnTheMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The assertion expects this ANDROID_ID value back from the lookup.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Thread lookup = new Thread(new UidRunnable(ActivityMonitor.getInstance(), app, new UidReadyCallback() {
            @Override
            public void onUidReady(String uid) {
                calls.add(uid + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
            }
        }));
        lookup.start();
        // join waits for the lookup thread, but the callback reaches the main looper and only runs
        // at the idle below, which gives "on main".
        lookup.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[device-1 on main]", calls.toString());
    }

    @Test
    public void jsContextLoadsItsModuleOnceThenCallsTheFunction() {
        JsCallback callback = new JsCallback() {
            @Override
            public void onResult(String result) {
                calls.add(result);
            }

            @Override
            public void onError(String error) {
                calls.add("error " + error);
            }
        };
        // The constructor's string is the module source, and it is evaluated before the first
        // function call.
        JsContextImpl context = new JsContextImpl("module()");
        context.callFunction(callback, "sum", 1, "two");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView webView = shadowOf(SdkCore.getInstance().getConnector().webView);
        assertEquals("module()", webView.getLastEvaluatedJavascript());
        // Answering the module load with an object whose empty key maps to "calc" makes calls go
        // through calc. For example, sum with 1 and "two" becomes calc.sum(1,"two"), with strings
        // quoted and numbers left bare.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"\":\"calc\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("calc.sum(1,\"two\")", webView.getLastEvaluatedJavascript());
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("3");

        context.callFunction(callback, "neg", 4);
        // No module reply is given this time, yet the call is evaluated, so the module is not
        // loaded again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("calc.neg(4)", webView.getLastEvaluatedJavascript());
        // Only sum's result reached onResult, because neg's evaluation callback was never
        // answered.
        assertEquals("[3]", calls.toString());
    }

    @Test
    public void chainedListenersCallTheWrappedOneThenTheNext() {
        // The constructors take the next listener first and the wrapped one second, and the
        // wrapped one runs first.
        new ChainedClickListener(v -> calls.add("next click"), v -> calls.add("wrapped click")).onClick(null);
        new ChainedCompletionListener(p -> calls.add("next done"), p -> calls.add("wrapped done")).onCompletion(null);
        assertEquals("[wrapped click, next click, wrapped done, next done]", calls.toString());
    }

    @Test
    public void managerRunnableSavesTheStateThatTheCoreReadsBack() throws Exception {
        long day = TimeUnit.DAYS.toMillis(1);
        ActivityMonitor monitor = ActivityMonitor.getInstance();
        assertTrue(monitor.isAllowed(day, "list_update"));
        // The first check of a key within the one-day interval is allowed, and a second one is
        // refused.
        assertFalse(monitor.isAllowed(day, "list_update"));
        // Running ManagerRunnable saves the monitor's state. After the reset, the new monitor
        // still refuses list_update but allows a key that was never used.
        new ManagerRunnable(monitor).run();

        CoreReset.reset();
        assertFalse(ActivityMonitor.getInstance().isAllowed(day, "list_update"));
        assertTrue(ActivityMonitor.getInstance().isAllowed(day, "other"));
    }

    @Test
    public void eventBusHandsTheUserInfoOfItsActionToRegisteredEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<JSONObject> received = new ArrayList<>();
        LocalEvent event = new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                received.add(data);
            }
        };
        EventUtils.registerEvent(app, LocalEventConsts.EVENT_APP_TO_FOREGROUND, event);
        EventBus bus = EventBus.getInstance(app);
        // The user-info extra is a JSON string, and the event receives it as a parsed JSONObject.
        bus.sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND)
                .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, "{\"activity\":\"Main\"}"));
        // Nothing is registered for the background action, so this adds no entry.
        bus.sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("Main", received.get(0).getString("activity"));

        // Once the event's receiver is unregistered, a later foreground broadcast no longer
        // reaches it.
        bus.unregister(event.getBroadcastReceiver());
        bus.sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void aFetchWaitingForTheNetworkIsSentOnceWhenItConnects() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Runnable> fetches = new ArrayList<>();
        // The AsyncTask executor is replaced by the list, so a started fetch is recorded rather
        // than run.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        String url = "https://example.com/config";
        EventUtils.registerEvent(app, LocalEventConsts.EVENT_NETWORK_CONNECTED,
                new NetworkConnectedEvent(new ConnectedFetchTask(url, null, false), url, null));
        EventBus bus = EventBus.getInstance(app);
        bus.sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // A second connect broadcast must not start the fetch again, so the count stays at one.
        bus.sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetches.size());
    }

    @Test
    public void storeLinksGiveTheAdvertiserIds() {
        assertEquals("com.game", EventUtils.extractPackageName("market://details?id=com.game"));
        assertEquals("com.game", EventUtils.extractPackageName("https://play.google.com/store/apps/details?id=com.game"));
        assertEquals("com.shop", EventUtils.extractPackageName("amzn://apps/android?p=com.shop"));
        // An id query on a host other than the stores gives no package.
        assertEquals(null, EventUtils.extractPackageName("https://example.com/?id=com.game"));
        assertEquals("B00X", EventUtils.extractAmazonId("https://www.amazon.com/gp/mas/dl/android?asin=B00X"));
        // An asin is read only from the Amazon web link, and extractDomain gives null for a market
        // link.
        assertEquals(null, EventUtils.extractAmazonId("market://details?asin=B00X"));
        assertEquals("example.com", EventUtils.extractDomain("https://example.com/landing"));
        assertEquals(null, EventUtils.extractDomain("market://details?id=com.game"));
    }
}
