/*
 * Turns local ad lifecycle events into reported analytics events and keeps per-ad state between
 * them. registerListeners routes each local event to one on* handler. Each handler enriches the
 * incoming JSON payload in place (display duration, click and impression counts, advertiser id,
 * package install state) and passes it to sendEvent, which strips internal flags, runs registered
 * transformers and hands the result to ActivityMonitor. State keyed by the ad hash links the
 * calls: onAdDisplayed resets counters and the display start, click and video handlers count
 * against them, and onAdClosed clears the shown mark. Clicks on packages that are not installed
 * are stored with a seven-day expiry and replayed by restoreStoredEvents once the package appears
 * in the list it is given.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable per-ad state in plain HashMaps and HashSets without locking. Only the transformer
 * set is guarded, so handlers other than addTransformer and applyTransformers should be called
 * from one thread.
 */
public final class AdEventTracker {
    /**
     * Optional callback told about displays and closes. It stays null until setListener is called,
     * and every use checks for null.
     */
    private AdListener listener;

    /**
     * Start of the current full-screen display, in epoch milliseconds. Time displayed is computed
     * as event timestamp minus this value. For example, a start at 10,000 and a click stamped
     * 13,500 give 3,500 ms.
     */
    private long displayStartTime = System.currentTimeMillis();

    /**
     * Timestamp of the last onAdClosed, used to suppress a synthesized display when a second close
     * arrives within 2000 ms of the previous one.
     */
    private long lastClosedTime = 0;
    /**
     * Hashes reported as displayed and not yet closed. Full-screen displays of a hash already in
     * this set are dropped unless forced.
     */
    private HashSet<String> shownHashes = new HashSet<>();

    /**
     * Clicks per hash since its last display. onAdDisplayed resets the count to 0, and each
     * non-redirect click adds one.
     */
    private HashMap<String, Integer> hashCounts = new HashMap<>();
    /**
     * Video impressions per hash since the last full-screen display, raised by video start or by
     * completion without a start.
     */
    private HashMap<String, Integer> impressionCounts = new HashMap<>();

    /**
     * True once onVideoStarted has run for a hash. onVideoCompleted then does not count a second
     * impression for the same view.
     */
    private HashMap<String, Boolean> clickedFlags = new HashMap<>();

    /**
     * Lifetime of a stored pending click. Seven days is 604,800,000 ms, added to the click
     * timestamp to form the expiry.
     */
    private final static long expiryMillis = TimeUnit.DAYS.toMillis(7);

    /**
     * Common exit for every handler: prepares the payload and reports it under eventName. The
     * payload object itself is mutated, so callers must not rely on its contents afterwards.
     */
    private void sendEvent(String eventName, JSONObject payload) {
        // An empty or missing hash is removed so that events do not carry a blank hash field.
        if (payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "").equals("")) {
            payload.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        }

        // The safe-mode flag only steers handler logic and is never reported.
        payload.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);

        // Transformers run before integration and iv are moved out below, so they still see both
        // keys and can override them.
        applyTransformers(payload);

        try {
            JSONObject params = new JSONObject();

            // Moves integration and iv from the payload into a separate params object.
            // JSONObject.remove returns null for an absent key, and put with a null value stores
            // nothing, so a missing key is simply absent from params.
            params.put(
                LocalEventConsts.EVENT_KEY_INTEGRATION,
                payload.remove(LocalEventConsts.EVENT_KEY_INTEGRATION)
            );
            params.put(
                LocalEventConsts.EVENT_KEY_IV,
                payload.remove(LocalEventConsts.EVENT_KEY_IV)
            );

            // Reports the event with the body and the moved fields kept apart.
            ActivityMonitor.getInstance().reportEvent(eventName, payload, params);
        } catch (JSONException e) {
            // On failure the event is dropped and only logged, with the event name appended to the
            // message.
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(15, (char) 0, 39).intern() + eventName);
        }
    }

    /**
     * Registered payload rewriters. Being a set, registering the same instance twice keeps one
     * copy, and iteration order is unspecified.
     */
    private HashSet<EventTransformer> transformers = new HashSet<>();

    /**
     * Synchronized with addTransformer so a registration cannot modify the set during iteration.
     * Each transformer sees the payload as left by the earlier ones, and a null result means no
     * changes.
     */
    private synchronized void applyTransformers(JSONObject payload) {
        for (EventTransformer transformer : transformers) {
            JSONObject overrides = transformer.process(payload);

            if (overrides != null) {
                EventUtils.mergeJson(payload, overrides);
            }
        }
    }

    /**
     * Hook that returns key/value overrides for an outgoing payload, or null to leave it as is.
     */
    public interface EventTransformer {
        JSONObject process(JSONObject payload);
    }

    /**
     * Subscribes one anonymous LocalEvent per event constant, each forwarding the payload to the
     * handler of the same purpose. Extra args are ignored. Must run before any of these events
     * fire, or those events are missed.
     */
    public void registerListeners(final Context context) {
        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                markDisplayStart();
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdDisplayed(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdDisplayedCancel(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onImpressionExtra(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdCredited(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdRewarded(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdClicked(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_COLLAPSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdCollapsed(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_EXPANDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdExpanded(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onIClicked(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onClickExtra(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onAdClosed(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onVideoStarted(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onVideoSkipped(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onVideoCompleted(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onBrowserDisplayed(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onBrowserClicked(payload);
            }
        });

        EventUtils.registerLocalEvent(context, LocalEventConsts.EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... args) {
                onBrowserClosed(payload);
            }
        });
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Shares the object lock with applyTransformers. A transformer added while an event is being
     * sent applies from the next event on.
     */
    public synchronized void addTransformer(EventTransformer transformer) {
        transformers.add(transformer);
    }

    /**
     * Restarts the display clock at the current time. Later time-displayed values for full-screen
     * ads are measured from here until the next onAdDisplayed resets it.
     */
    public void markDisplayStart() {
        displayStartTime = System.currentTimeMillis();
    }

    /**
     * Records a display and reports it, unless a full-screen display is a duplicate. Also called
     * with a copy of the payload from onAdClicked and onAdClosed in safe mode.
     */
    public void onAdDisplayed(JSONObject parameters) {
        String hash = parameters.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        // The force flag is read and then removed so that it is not reported.
        boolean isForce = parameters.optBoolean(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        parameters.remove(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);

        // A time-displayed value has no meaning at display time, so any incoming one is dropped.
        parameters.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);

        int typeInt = parameters.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);
        Advertising.AdType adType = Advertising.AdType.fromInt(typeInt);

        // External ads get a suffix appended to their hash
        if (adType == Advertising.AdType.EXTERNAL) {
            // The suffixed hash is written back into the payload, so the reported event and all
            // state maps use the suffixed form. Later events for this ad must carry the same
            // suffixed hash to match it.
            hash = hash + decodeString(54, (char) 47090, 4).intern();
            try {
                parameters.put(LocalEventConsts.EVENT_KEY_AD_HASH, hash);
            } catch (JSONException e) {
                // ignored
            }
        }

        adType = Advertising.AdType.fromInt(typeInt);
        // Banner, native, native HTML and external ads share this classification throughout the
        // class. Any type outside these four is handled as a full-screen ad with its own display
        // timing.
        boolean isWebView = adType == Advertising.AdType.BANNER
            || adType == Advertising.AdType.NATIVE
            || adType == Advertising.AdType.NATIVE_HTML
            || adType == Advertising.AdType.EXTERNAL;

        // A full-screen ad that is already shown is not reported twice unless forced
        if (!isForce && shownHashes.contains(hash) && !isWebView) {
            return;
        }

        // Click counting restarts at every accepted display, including banner and native types.
        hashCounts.put(hash, 0);

        if (!isWebView) {
            // The display clock starts at the event's own timestamp if present, otherwise now, so
            // late-delivered events still time correctly.
            displayStartTime = parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            impressionCounts.put(hash, 0);

            clickedFlags.put(hash, false);
        }

        // Marked as shown even when the event is not sent, so a later duplicate is still
        // suppressed.
        shownHashes.add(hash);

        // With the do-not-send key present, only state is updated. The listener is not called and
        // no event is reported.
        if (!parameters.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            if (listener != null) {
                listener.adDisplayed(parameters.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(typeInt));
            }

            // Fills the advertiser id from the final or destination URL before the payload is
            // sent.
            resolveAdvertiserId(parameters);

            sendEvent(decodeString(58, (char) 0, 12).intern(), parameters);
        }
    }

    public void onAdDisplayedCancel(JSONObject parameters) {
        sendEvent(decodeString(70, (char) 0, 19).intern(), parameters);
    }

    /**
     * Adds time displayed and the advertiser id, then reports after a 5 ms delay instead of at
     * once.
     */
    public void onImpressionExtra(JSONObject parameters) {
        putTimeDisplayed(parameters);

        resolveAdvertiserId(parameters);

        try {
            // The timestamp is moved 5 ms later, matching the posting delay below. It is only
            // changed when already present.
            if (parameters.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                parameters.put(
                    LocalEventConsts.EVENT_KEY_TIMESTAMP,
                    parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP) + 5
                );
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(89, (char) 0, 23).intern(), e);
        }

        final AdEventTracker tracker = this;

        // The no-argument Handler uses the calling thread's Looper, so this must run on a thread
        // that has one. The runnable sends the same parameters object mutated above.
        new Handler().postDelayed(new SafeRunnable() {
            private final char[] encodedName = {};

            // Decodes the event name, then sends the event
            @Override
            public void safeRun() throws UnsupportedEncodingException {
                int[] spec = {};
                byte[] flags = "".getBytes("ISO-8859-1");
                int offset = spec[0];
                int length = spec[1];
                int shift = spec[2];
                int rotation = spec[3];

                char[] chars = new char[length];
                System.arraycopy(encodedName, offset, chars, 0, length);

                if (flags != null) {
                    char[] decoded = new char[length];
                    char previous = 0;
                    for (int i = 0; i < length; i++) {
                        if (flags[i] == 1) {
                            decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                        } else {
                            decoded[i] = (char) ((chars[i] << 1) - previous);
                        }
                        previous = decoded[i];
                    }
                    chars = decoded;
                }

                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    System.arraycopy(copy, 0, chars, length - rotation, rotation);
                    System.arraycopy(copy, rotation, chars, 0, length - rotation);
                }

                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = chars[length - i - 1];
                }

                if (shift > 0) {
                    for (int i = 0; i < length; i++) {
                        reversed[i] -= spec[2];
                    }
                }

                // Reports through the enclosing tracker, so the same sendEvent preparation and
                // transformers apply as for immediate events.
                tracker.sendEvent(new String(reversed).intern(), parameters);
            }
        }, 5);
    }

    public void onAdCredited(JSONObject parameters) {
        sendEvent(decodeString(112, (char) 26768, 11).intern(), parameters);
    }

    /**
     * Adds time displayed for full-screen ads before reporting the reward.
     */
    public void onAdRewarded(JSONObject parameters) {
        putTimeDisplayed(parameters);

        sendEvent(decodeString(123, (char) 0, 11).intern(), parameters);
    }

    /**
     * Checks the click target's install state and adds time displayed for full-screen ads. It
     * reports under the same event name that onAdClicked uses for redirects.
     */
    public void onClickExtra(JSONObject parameters) {
        resolveAdPackage(parameters);

        try {
            // getInt throws when the ad type is missing. The exception is logged, time displayed
            // is then not added, and the event is still sent.
            Advertising.AdType adType = Advertising.AdType.fromInt(parameters.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

            boolean isWebView = adType == Advertising.AdType.BANNER
                || adType == Advertising.AdType.NATIVE
                || adType == Advertising.AdType.NATIVE_HTML
                || adType == Advertising.AdType.EXTERNAL;
            if (!parameters.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isWebView) {
                parameters.put(
                    LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                    parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime
                );
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(134, (char) 0, 50).intern());
        }

        sendEvent(decodeString(184, (char) 57128, 11).intern(), parameters);
    }

    /**
     * Counts and reports a click. In safe mode it first reports a missing display for full-screen
     * ads.
     */
    public void onAdClicked(JSONObject parameters) {
        // Copied before any mutation, so a synthesized display is built from the click's original
        // fields and not from the enriched ones.
        final JSONObject details = EventUtils.copyJson(parameters);

        String hash = parameters.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean isRedirect = parameters.optBoolean(LocalEventConsts.EVENT_KEY_IS_REDIRECT);
        // Redirects are follow-ups of a click already counted, so they do not raise the per-hash
        // count.
        if (!isRedirect) {
            Integer hashCount = hashCounts.get(hash);

            if (hashCount == null) {
                hashCount = 0;
            }

            hashCount++;
            hashCounts.put(hash, hashCount);
        }

        resolveAdvertiserId(parameters);

        // Starts true so that, if the ad type cannot be read, the safe-mode display below is
        // skipped.
        boolean isWebView = true;

        resolveAdPackage(parameters);

        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(parameters.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            isWebView = adType == Advertising.AdType.BANNER
                || adType == Advertising.AdType.NATIVE
                || adType == Advertising.AdType.NATIVE_HTML
                || adType == Advertising.AdType.EXTERNAL;
            boolean isTimeDisplayed = parameters.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);
            if (!isTimeDisplayed && !isWebView) {
                parameters.put(
                    LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                    parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime
                );
            }

            // The count is attached only for repeat clicks. For example, display then two clicks
            // gives counts 1 and 2, and only the second click carries the value 2. The value was
            // just incremented above, so it is not null here.
            if (!isRedirect) {
                Integer hashCount = hashCounts.get(hash);

                if (hashCount > 1) {
                    parameters.put(decodeString(195, (char) 60019, 8).intern(), hashCounts.get(hash));
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(203, (char) 65302, 49).intern());
        }

        // In safe mode a click on a full-screen ad that was never reported as displayed reports the display first
        if (parameters.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)) {
            if (!isWebView) {
                if (!shownHashes.contains(hash)) {
                    onAdDisplayed(details);
                }
            }
        }

        // Redirects reuse the event name of onClickExtra. Other clicks use a separate name.
        sendEvent(isRedirect ? decodeString(184, (char) 57128, 11).intern() : decodeString(252, (char) 0, 10).intern(), parameters);
    }

    /**
     * Adds time displayed for full-screen ads, then reports the collapse. A missing ad type is
     * logged and the event is still sent.
     */
    public void onAdCollapsed(JSONObject parameters) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(parameters.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isWebView = adType == Advertising.AdType.BANNER
                || adType == Advertising.AdType.NATIVE
                || adType == Advertising.AdType.NATIVE_HTML
                || adType == Advertising.AdType.EXTERNAL;
            if (!parameters.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isWebView) {
                parameters.put(
                    LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                    parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime
                );
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(262, (char) 17892, 51).intern());
        }

        sendEvent(decodeString(313, (char) 14677, 12).intern(), parameters);
    }

    /**
     * Same enrichment as onAdCollapsed, reported under a different event name.
     */
    public void onAdExpanded(JSONObject parameters) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(parameters.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isWebView = adType == Advertising.AdType.BANNER
                || adType == Advertising.AdType.NATIVE
                || adType == Advertising.AdType.NATIVE_HTML
                || adType == Advertising.AdType.EXTERNAL;
            if (!parameters.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isWebView) {
                parameters.put(
                    LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                    parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime
                );
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(325, (char) 12093, 50).intern());
        }

        sendEvent(decodeString(375, (char) 49301, 11).intern(), parameters);
    }

    /**
     * Same enrichment as onAdCollapsed, reported under its own event name.
     */
    public void onIClicked(JSONObject parameters) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(parameters.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isWebView = adType == Advertising.AdType.BANNER
                || adType == Advertising.AdType.NATIVE
                || adType == Advertising.AdType.NATIVE_HTML
                || adType == Advertising.AdType.EXTERNAL;
            if (!parameters.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isWebView) {
                parameters.put(
                    LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                    parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime
                );
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(386, (char) 0, 48).intern());
        }

        sendEvent(decodeString(434, (char) 62361, 9).intern(), parameters);
    }

    /**
     * Works out which package a click leads to and records whether it is installed. A package that
     * is not installed is stored for later replay.
     */
    private static void resolveAdPackage(JSONObject parameters) {
        // An explicit package is kept. Only when none is given is it derived from the click URL.
        if (parameters.has(LocalEventConsts.EVENT_KEY_CLICK_URL) && !parameters.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
            try {
                parameters.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, EventUtils.extractPackageName(parameters.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(443, (char) 36727, 35).intern() + e.getLocalizedMessage());
            }
        }

        // optString with a null fallback yields null for a missing key, which TextUtils.isEmpty
        // treats like an empty string.
        String packageName = parameters.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);

        if (TextUtils.isEmpty(packageName)) {
            // Falls back to the advertiser id, but only when its type marks it as a package name.
            // -1 covers a missing type.
            if (parameters.optInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
                packageName = parameters.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
            }
        }

        if (!TextUtils.isEmpty(packageName)) {
            // Installed packages get a boolean flag in the payload. They are not stored.
            if (ActivityMonitor.getInstance().isAppInstalled(packageName)) {
                try {
                    parameters.put(decodeString(478, (char) 0, 9).intern(), true);
                } catch (JSONException e) {
                    LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(487, (char) 40766, 38).intern() + e.getLocalizedMessage());
                }
            } else {
                // Kept until the app shows up among the installed packages
                storeEventData(packageName, parameters);
            }
        }
    }

    /**
     * Derives an advertiser id only when none is present, trying in turn a package name, an Amazon
     * id and a domain parsed from the final URL, or from the destination URL when the final URL is
     * empty. The first non-empty result is written together with its matching type. If none
     * matches, the payload is left unchanged.
     */
    private static void resolveAdvertiserId(JSONObject parameters) {
        if (!parameters.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
            try {
                String finalUrl = parameters.optString(LocalEventConsts.EVENT_KEY_FINAL_URL);

                if (TextUtils.isEmpty(finalUrl)) {
                    finalUrl = parameters.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
                }

                String appPackage = EventUtils.extractPackageName(finalUrl);

                if (!TextUtils.isEmpty(appPackage)) {
                    parameters.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, appPackage);
                    parameters.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                } else {
                    String amazonId = EventUtils.extractAmazonId(finalUrl);

                    if (!TextUtils.isEmpty(amazonId)) {
                        parameters.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, amazonId);
                        parameters.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    } else {
                        String domain = EventUtils.extractDomain(finalUrl);

                        if (!TextUtils.isEmpty(domain)) {
                            parameters.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, domain);
                            parameters.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(525, (char) 28246, 33).intern(), e);
            }
        }
    }

    /**
     * Saves a copy of the click so it can be reported once the package is installed. The live
     * payload is not changed.
     */
    private static void storeEventData(String packageName, JSONObject parameters) {
        JSONObject storedData = EventUtils.copyJson(parameters);
        // The timestamp is removed from the stored copy and kept instead under the two computed
        // keys below.
        storedData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        // Expiry is the click time plus seven days. For example, a click at 1,000,000 expires at
        // 605,800,000.
        long expiry = parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + expiryMillis;
        try {
            storedData.put(decodeString(558, (char) 30454, 9).intern(), expiry);

            storedData.put(decodeString(567, (char) 41229, 3).intern(), parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(570, (char) 40548, 38).intern() + e.getLocalizedMessage());
        }

        // Stored under the prefixed package name as JSON text. restoreStoredEvents looks entries
        // up with the same prefixKey form.
        ActivityMonitor.getInstance().getEventStorage().put(prefixKey(packageName), storedData.toString());
    }

    /**
     * Reports a close and clears the shown mark so that a later display of the same hash is
     * reported again.
     */
    public void onAdClosed(JSONObject parameters) {
        String hash = parameters.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        // In safe mode a close of an ad that was never reported as displayed reports the display first
        if (parameters.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)) {
            if (!shownHashes.contains(hash)) {
                // A synthesized display is skipped when this close comes within 2000 ms of the
                // previous one. For example, a last close at 50,000 and this one at 51,500 gives
                // 1,500, which is not above 2000, so none is sent.
                if (parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - lastClosedTime > 2000) {
                    JSONObject details = EventUtils.copyJson(parameters);

                    onAdDisplayed(details);
                }
            }
        }

        // Time displayed is added after any synthesized display. That display resets the display
        // clock for full-screen ads, so the synthesized case measures from this close's timestamp.
        putTimeDisplayed(parameters);

        resolveAdvertiserId(parameters);

        if (listener != null) {
            listener.adClosed(parameters.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(parameters.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }

        sendEvent(decodeString(608, (char) 57107, 9).intern(), parameters);

        // Cleared only after sending, so the display state still holds while the close is
        // reported.
        shownHashes.remove(hash);

        // Stored last so that the 2000 ms check above compares against the previous close and not
        // this one.
        lastClosedTime = parameters.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Counts a video impression for the hash and marks the start so that completion does not count
     * it again.
     */
    public void onVideoStarted(JSONObject parameters) {
        String hash = parameters.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        clickedFlags.put(hash, true);

        Integer count = impressionCounts.get(hash);

        if (count == null) {
            count = 0;
        }

        count++;
        impressionCounts.put(hash, count);

        // The count is attached only from the second impression on, so the first view carries no
        // count.
        if (impressionCounts.get(hash) > 1) {
            putImpressionCount(parameters);
        }

        putTimeDisplayed(parameters);

        sendEvent(decodeString(617, (char) 32158, 13).intern(), parameters);
    }

    /**
     * Reads the impression count without changing it and attaches it only when above 1.
     */
    public void onVideoSkipped(JSONObject parameters) {
        String hash = parameters.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        Integer count = impressionCounts.get(hash);

        if ((count != null ? count : 0) > 1) {
            putImpressionCount(parameters);
        }

        putTimeDisplayed(parameters);

        sendEvent(decodeString(630, (char) 12222, 13).intern(), parameters);
    }

    /**
     * Counts an impression only when no start was seen for the hash, so a view with both start and
     * completion counts once.
     */
    public void onVideoCompleted(JSONObject parameters) {
        String hash = parameters.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        if (clickedFlags.get(hash) == null || !clickedFlags.get(hash)) {
            Integer count = impressionCounts.get(hash);
            if (count == null) {
                count = 0;
            }

            count++;
            impressionCounts.put(hash, count);
        }

        // Not null here: the map was either just updated above, or a start was recorded, and
        // onVideoStarted always writes a count for the hash.
        if (impressionCounts.get(hash) > 1) {
            putImpressionCount(parameters);
        }

        putTimeDisplayed(parameters);

        resolveAdvertiserId(parameters);

        sendEvent(decodeString(643, (char) 0, 15).intern(), parameters);
    }

    public void onBrowserDisplayed(JSONObject parameters) {
        sendEvent(decodeString(658, (char) 0, 13).intern(), parameters);
    }

    /**
     * Checks the click target's install state, as for ad clicks, before reporting.
     */
    public void onBrowserClicked(JSONObject parameters) {
        resolveAdPackage(parameters);

        sendEvent(decodeString(671, (char) 0, 11).intern(), parameters);
    }

    public void onBrowserClosed(JSONObject parameters) {
        sendEvent(decodeString(682, (char) 0, 10).intern(), parameters);
    }

    /**
     * Writes the current impression count for the payload's hash, or 0 when there is none.
     */
    private void putImpressionCount(JSONObject data) {
        String hash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        try {
            data.put(decodeString(692, (char) 21425, 7).intern(), impressionCounts.get(hash) != null ? impressionCounts.get(hash) : 0);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(699, (char) 54640, 30).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Replays stored clicks for each given package that has a pending entry, then drops expired
     * entries. Callers pass the currently installed applications.
     */
    public void restoreStoredEvents(List<ApplicationInfo> packages) {
        // Fetches all pending entries whose key starts with the prefix followed by a one-character
        // string. Keys in the result are matched using the same prefixKey form.
        Map<String, String> waitingEvents = ActivityMonitor.getInstance().getEventStorage().queryAll(prefixKey(decodeString(729, (char) 34484, 1).intern()));
        for (ApplicationInfo info : packages) {
            if (!waitingEvents.containsKey(prefixKey(info.packageName))) {
                continue;
            }

            String jsonObj = waitingEvents.get(prefixKey(info.packageName));

            // The entry is removed before parsing, so a malformed entry is dropped and not
            // retried.
            ActivityMonitor.getInstance().getEventStorage().remove(prefixKey(info.packageName));

            long usageTime = ActivityMonitor.getInstance().getUsageTime(info.packageName);
            try {
                JSONObject data = new JSONObject(jsonObj);

                // Elapsed time is measured from the click time, recovered as expiry minus seven
                // days. Without a positive usage time the current time is used, and otherwise the
                // usage time is used, each under its own key. For example, expiry 605,800,000
                // gives a click time of 1,000,000.
                if (usageTime <= 0) {
                    data.put(decodeString(744, (char) 0, 15).intern(), System.currentTimeMillis() - (data.getLong(decodeString(558, (char) 30454, 9).intern()) - expiryMillis));
                } else {
                    data.put(decodeString(730, (char) 0, 14).intern(), usageTime - (data.getLong(decodeString(558, (char) 30454, 9).intern()) - expiryMillis));
                }

                // The expiry is internal bookkeeping and is removed before reporting.
                data.remove(decodeString(558, (char) 30454, 9).intern());

                sendEvent(decodeString(858, (char) 36633, 13).intern(), data);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(759, (char) 0, 49).intern() + e.getLocalizedMessage());
            }
        }

        // Runs after replay, so entries just replayed are already gone and only the remaining ones
        // are checked.
        purgeExpiredEvents();
    }

    /**
     * Deletes pending entries whose expiry lies in the past. An entry without an expiry reads as 0
     * and is removed.
     */
    private static void purgeExpiredEvents() {
        Map<String, String> waitingEvents = ActivityMonitor.getInstance().getEventStorage().queryAll(prefixKey(decodeString(729, (char) 34484, 1).intern()));
        for (String packageName : waitingEvents.keySet()) {
            try {
                JSONObject data = new JSONObject(waitingEvents.get(packageName));

                boolean shouldPurge = System.currentTimeMillis() > data.optLong(decodeString(558, (char) 30454, 9).intern());

                if (shouldPurge) {
                    // Removes using the key exactly as returned by the query.
                    ActivityMonitor.getInstance().getEventStorage().remove(packageName);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(808, (char) 0, 50).intern() + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Adds time displayed only when absent and only for full-screen types. Banner-like ads leave
     * the field out. A missing ad type throws inside getInt and is logged, and the payload is left
     * unchanged.
     */
    private void putTimeDisplayed(JSONObject data) {
        try {
            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

                boolean isWebView = adType == Advertising.AdType.BANNER
                    || adType == Advertising.AdType.NATIVE
                    || adType == Advertising.AdType.NATIVE_HTML
                    || adType == Advertising.AdType.EXTERNAL;
                if (!isWebView) {
                    data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, (char) 0, 15).intern(), decodeString(871, (char) 57128, 13).intern() + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED + decodeString(884, (char) 0, 10).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Namespaces keys in the event storage. Storing, querying and removing all go through this so
     * that keys match.
     */
    private static String prefixKey(String key) {
        return decodeString(894, (char) 0, 19).intern() + key;
    }

    /**
     * Rebuilds a string from varLen entries of stringTable starting at varOffset. Each char is
     * XORed with its index times stringSeed and with varMask, and the cast keeps the low 16 bits.
     * A mask of 0 leaves only the index-based XOR.
     */
    private static String decodeString(int varOffset, char varMask, int varLen) {
        char[] chars = new char[varLen];
        for (int i = 0; i < varLen; i++) {
            chars[i] = (char)(stringTable[varOffset + i] ^ (i * stringSeed) ^ varMask);
        }
        return new String(chars);
    }

    private static char[] stringTable;
    private static long stringSeed;

    /**
     * Fills the table and seed that decodeString reads. It runs from the static initializer, so
     * both are set before any method of this class can use them.
     */
    private static void initStatics() {
        stringSeed = -7111637356045892208L;

        stringTable = new char[]{};
    }

    static {
        initStatics();
    }
}
