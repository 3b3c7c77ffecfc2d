/*
 * Links a mediation SDK's ad display flow to the local event system. initialize registers
 * AdDisplayedEvent and AdClosedEvent, which write the current and previous ad state held on this
 * object. selectAdData lets other code find which ad's data an incoming event belongs to, and
 * buildEventData turns that state into the payload of posted events. Zone, adapter and request key
 * are read from the SDK's objects by reflection, finding fields by type; each lookup failure is
 * reported and yields null.
 */
package com.dralatec.traceback.integrations.fuse;

import android.app.Activity;
import android.content.Context;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdDisplayError;
import com.peltabex.mediation.ads.AdDisplayRequest;
import com.peltabex.mediation.ads.ContainerActivity;
import com.peltabex.mediation.api.RequestBuilder;
import com.peltabex.mediation.data.Offer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

class FuseIntegrationListener implements TracebackListener
{
    /**
     * Only the first initialized listener is kept; selectAdData reads it, so initialize must run
     * first, and a collected listener makes selectAdData return null.
     */
    private static WeakReference<FuseIntegrationListener> instance;

    private static long stringKey = 2057052975652905449L;
    private static char[] encodedChars = {};

    @Override
    public void initialize(Context context)
    {
        if (instance == null)
        {
            instance = new WeakReference<FuseIntegrationListener>(this);
        }

        // Passes the descriptor from buildIntegrationInfo, which names the ContainerActivity and
        // TracebackFuse classes, to the activity listener setup.
        IntegrationUtils.setupActivityListener(buildIntegrationInfo());

        // Both event names share one suffix built from two decoded pieces; the second piece also
        // appears as a value in buildIntegrationInfo.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString(1, 20, '\0').intern() + decodeString(12, 21, '\u1b35').intern(), new AdDisplayedEvent(this));
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString(1, 20, '\0').intern() + decodeString(12, 21, '\u1b35').intern(), new AdClosedEvent(this));

    }

    @Override
    public String getListenerName()
    {
        // The same decoded value is the integration tag written by populateEventData and
        // buildEventData and compared against in selectAdData.
        return decodeString(4, 0, '\uda4d').intern();
    }

    @Override
    public String getListenerVersion()
    {
        // Also written as the integration version in populateEventData.
        return decodeString(5, 4, '\0').intern();
    }

    @Override
    public String getSdkVersion()
    {
        // Read from the SDK at runtime, while the minimum and maximum below are fixed values.
        return FuseSDK.libraryVersion();
    }

    @Override
    public String getMinSdkVersion()
    {
        return decodeString(5, 9, '\uba27').intern();
    }

    @Override
    public String getMaxSdkVersion()
    {
        return decodeString(6, 14, '\0').intern();
    }

    /**
     * Nothing is unregistered here; the event registrations and the stored instance remain.
     */
    @Override
    public void shutdown()
    {

    }

    // Decodes an obfuscated string constant
    static String decodeString(int length, int offset, char mask)
    {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The long product i * stringKey is XORed with the stored char and mask, then cut to
            // its low 16 bits; for i = 0 the product is zero, so the first char is just the stored
            // char XOR mask.
            chars[i] = (char) (encodedChars[offset + i] ^ i * stringKey ^ mask);
        }
        return new String(chars);
    }

    private static JSONObject buildIntegrationInfo()
    {
        JSONObject integrationInfo = new JSONObject();
        try {
            integrationInfo.put(decodeString(14, 33, '\u2685').intern(), ContainerActivity.class.getName());
            integrationInfo.put(decodeString(14, 47, '\u0572').intern(), decodeString(12, 21, '\u1b35').intern());
            integrationInfo.put(decodeString(13, 61, '\0').intern(), TracebackFuse.class.getName());
            integrationInfo.put(decodeString(14, 74, '\uc751').intern(), decodeString(1, 88, '\0').intern());

        } catch (JSONException e) {
            LogUtils.LogError(decodeString(20, 89, '\u563b').intern(), decodeString(29, 109, '\0').intern() + e + decodeString(3, 138, '\ub89e').intern() + e.getLocalizedMessage());
        }

        return integrationInfo;
    }


    /**
     * Written by AdDisplayedEvent and AdClosedEvent; read by selectAdData, buildEventData and the
     * forwarding listener.
     */
    JSONObject currentAdData; // wrapped mediation data of the displayed ad
    String currentIntegration; // current integration
    JSONObject previousAdData; // wrapped mediation data of the last closed ad
    String previousIntegration; // previous integration
    long closedAtMillis; // last closed ad timestamp millis

    /**
     * Always returns a copy or null. An event tagged with this listener's own name gets the
     * current ad's data while an ad is shown, otherwise the previous ad's. An event from the shown
     * adapter gets current data unless it reports a native, native HTML or banner type. An event
     * from the previous adapter gets previous data only within 2500 ms of closing and not for
     * those types. Any other network, including a missing one read as "", gets null.
     */
    static JSONObject selectAdData(JSONObject adData)
    {
        FuseIntegrationListener self = instance.get();

        if (self != null) {

            String adNetwork = adData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION);
            // Defaults to -1 when the key is missing; it is only compared against the three
            // container types.
            int containerAdType = adData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE, -1);
            if (adNetwork.equals(decodeString(4, 0, '\uda4d').intern()) && self.currentIntegration != null) {
                return IntegrationUtils.copyJSONObject(self.currentAdData);
            }

            // Same integration as the displayed ad, unless a container ad type is reported
            if (adNetwork.equals(self.currentIntegration) && !(
                    containerAdType == Advertising.AdType.NATIVE_HTML.getValue() ||
                            containerAdType == Advertising.AdType.NATIVE.getValue() ||
                            containerAdType == Advertising.AdType.BANNER.getValue())) {
                return IntegrationUtils.copyJSONObject(self.currentAdData);
            } else if (!adNetwork.equals(decodeString(4, 0, '\uda4d').intern())) {
                if (adNetwork.equals(self.previousIntegration)) {

                    // Shortly after closing, events still belong to the closed ad
                    if (containerAdType == Advertising.AdType.NATIVE_HTML.getValue() ||
                            containerAdType == Advertising.AdType.NATIVE.getValue() ||
                            containerAdType == Advertising.AdType.BANNER.getValue()) {
                        // Container ad types get no data
                    } else if (IntegrationUtils.currentTimeInMillis() - self.closedAtMillis < 2500) {
                        return IntegrationUtils.copyJSONObject(self.previousAdData);
                    }
                }

                return null;
            }

            // Reached only for events tagged with this listener's own name while no ad is current.
            return IntegrationUtils.copyJSONObject(self.previousAdData);
        }

        return null;
    }

    /**
     * Copies the inner object that wrapMediationData nested under EVENT_KEY_MEDIATION, swaps its
     * EVENT_KEY_INTG tag for EVENT_KEY_INTEGRATION set to this listener's name, and adds the
     * current adapter name under one more key.
     */
    final JSONObject buildEventData()
    {
        JSONObject eventData;
        try {
            eventData = IntegrationUtils.copyJSONObject(currentAdData.getJSONObject(LocalEventConsts.EVENT_KEY_MEDIATION));
            eventData.remove(LocalEventConsts.EVENT_KEY_INTG);
            eventData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(4, 0, '\uda4d').intern());
            eventData.put(decodeString(11, 170, '\0').intern(), currentIntegration);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(20, 89, '\u563b').intern(), decodeString(26, 181, '\udb4c').intern(), e);
            // A missing mediation entry lands here, so the posted event carries an empty object
            // instead of failing.
            eventData = new JSONObject();
        }

        return eventData;
    }

    static boolean isFuseIntegration(String integration)
    {
        // True only for a non-null name starting with either of two prefixes; callers pass the
        // lowercased adapter name.
        return (integration != null &&
                (integration.startsWith(decodeString(5, 207, '\0').intern()) || integration.startsWith(decodeString(4, 212, '\uc76b').intern())));
    }

    /**
     * Returns {EVENT_KEY_MEDIATION: data}, where data is the incoming object itself, changed in
     * place by populateEventData and stripped of its timestamp. Zone id stays -1 and zone name
     * null when the activity has no display request.
     */
    final JSONObject wrapMediationData(JSONObject adData, Activity activity)
    {
        JSONObject mediationData = new JSONObject();
        int zoneId = -1;
        String zoneName = null;

        AdDisplayRequest adRequest = getDisplayRequest(activity);
        if (adRequest != null) {
            zoneId = adRequest.getAdZone().id;
            zoneName = adRequest.getAdZone().name;
        }

        String requestKey = getRequestKey();
        JSONObject eventData = populateEventData(adData, requestKey, zoneId, zoneName);
        // Removing it here keeps the timestamp out of every payload that buildEventData later
        // copies from this stored data.
        eventData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        try {
            mediationData.put(LocalEventConsts.EVENT_KEY_MEDIATION, eventData);

        } catch (JSONException e)
        {
            LogUtils.LogError(decodeString(20, 89, '\u563b').intern(), decodeString(29, 216, '\ubdac').intern(), e);
        }

        return mediationData;
    }

    /**
     * Follows the activity's display request to its first AdAdapter-typed field, made accessible
     * before it is read. It returns null when there is no request or any step throws.
     */
    static AdAdapter getAdAdapter(Activity activity) {
        try {
            AdDisplayRequest adRequest = getDisplayRequest(activity);
            if (adRequest != null) {
                Field activeAdapterField = IntegrationUtils.getFirstFieldOfType(adRequest, AdAdapter.class);
                activeAdapterField.setAccessible(true);
                return (AdAdapter)activeAdapterField.get(adRequest);
            }
        }
        catch (Exception e)
        {
            IntegrationUtils.sendErrorForIntegration(decodeString(20, 89, '\u563b').intern(), decodeString(24, 245, '\0').intern(), decodeString(4, 166, '\ubc36').intern(), e);
        }

        return null;
    }

    /**
     * Reads the activity's first AdDisplayRequest-typed field; any failure is reported and gives
     * null, which callers treat as no request.
     */
    private static AdDisplayRequest getDisplayRequest(Activity activity) {
        AdDisplayRequest adRequest = null;
        try {
            Field adDisplayRequestField = IntegrationUtils.getFirstFieldOfType(activity, AdDisplayRequest.class);
            adRequest = (AdDisplayRequest)adDisplayRequestField.get(activity);
        }
        catch (Exception e)
        {
            IntegrationUtils.sendErrorForIntegration(decodeString(20, 89, '\u563b').intern(), decodeString(30, 269, '\0').intern(), decodeString(4, 166, '\ubc36').intern(), e);
        }
        return adRequest;
    }

    /**
     * A key once read is reused; a failed read leaves it null, so the next call tries again.
     */
    private String cachedRequestKey;

    private String getRequestKey() {
        if (cachedRequestKey == null) {

            // Let's get request key from RequestBuilder
            try {
                // Path: the SDK core's RequestBuilder field, then that builder's first JSONObject
                // field, then one string entry of that JSON.
                Field requestBuilderField = IntegrationUtils.getFirstFieldOfType(FuseSDK.core, RequestBuilder.class);
                RequestBuilder rb = (RequestBuilder)requestBuilderField.get(FuseSDK.core);
                Field jsonField = IntegrationUtils.getFirstFieldOfType(rb, JSONObject.class);
                JSONObject json = (JSONObject)jsonField.get(rb);

                cachedRequestKey = json.getString(decodeString(7, 299, '\u0f0e').intern());
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(decodeString(20, 89, '\u563b').intern(), decodeString(19, 306, '\u5ea0').intern(), decodeString(4, 166, '\ubc36').intern(), e);
            }
        }

        return cachedRequestKey;
    }

    /**
     * Adds request key, zone id, zone name, ad type, integration tag, its version and the SDK
     * version to the object passed in, and returns that same object. Under org.json, putting a
     * null value removes the key, so a missing request key or zone name leaves no entry.
     */
    private JSONObject populateEventData(JSONObject eventData, String requestKey, int zoneId, String zoneName)
    {
        try
        {

            eventData.put(decodeString(9, 325, '\0').intern(), requestKey);
            // A negative id means no zone was found, so the entry is left out.
            if (zoneId >= 0) {
                eventData.put(decodeString(10, 334, '\0').intern(), zoneId);
            }
            eventData.put(decodeString(12, 344, '\u1c5f').intern(), zoneName);
            // Rewarded video when the SDK reports rewarded content for the zone, interstitial
            // otherwise.
            eventData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, (FuseSDK.zoneHasRewarded(zoneName)? Advertising.AdType.REWARDED_VIDEO.getValue() : Advertising.AdType.INTERSTITIAL.getValue()));
            eventData.put(LocalEventConsts.EVENT_KEY_INTG, decodeString(4, 0, '\uda4d').intern());
            eventData.put(LocalEventConsts.EVENT_KEY_IV, decodeString(5, 4, '\0').intern());
            eventData.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
        } catch (JSONException e)
        {
            // A failure partway keeps the entries already added, and the object is still returned.
            LogUtils.LogError(decodeString(20, 89, '\u563b').intern(), decodeString(27, 356, '\ubc7e').intern() + e.getLocalizedMessage());
        }

        return eventData;
    }

    /**
     * Installed by AdDisplayedEvent in place of the adapter's own display listener. Every callback
     * is forwarded to the original when there is one; only clicks are also reported, using the
     * outer listener's current state.
     */
    final class ForwardingDisplayListener implements AdAdapter.DisplayListener {

            /**
             * Null when the adapter had no listener, so each callback checks before forwarding.
             */
            private AdAdapter.DisplayListener delegate;

            ForwardingDisplayListener(AdAdapter.DisplayListener listener) {
                this.delegate = listener;
            }

                @Override
                public final void onAdDisplayed(AdAdapter ad) {
                    if (delegate != null)
                        delegate.onAdDisplayed(ad);
                }

                @Override
                public final void onAdFailedToDisplay(AdAdapter ad,
                                                      AdDisplayError error) {
                    if (delegate != null)
                        delegate.onAdFailedToDisplay(ad, error);
                }

                @Override
                public final void onAdSkipped(AdAdapter ad) {
                    if (delegate != null)
                        delegate.onAdSkipped(ad);
                }

                @Override
                public final void onAdClicked(AdAdapter ad) {
                    // Report the click before forwarding it
                    if (isFuseIntegration(currentIntegration)) {
                        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildEventData());
                    }
                    if (delegate != null)
                        delegate.onAdClicked(ad);
                }

                @Override
                public final void onAdCompleted(AdAdapter ad) {
                    if (delegate != null)
                        delegate.onAdCompleted(ad);
                }

                @Override
                public final void onRewardedVideoCompleted(AdAdapter adAdapter) {
                    if (delegate != null)
                        delegate.onRewardedVideoCompleted(adAdapter);
                }

                @Override
                public final void onAdClosed(AdAdapter ad) {
                    // No event is posted here; AdClosedEvent posts the closed event and resets the
                    // ad state.
                    if (delegate != null)
                        delegate.onAdClosed(ad);
                }

                @Override
                public final void onVastError(AdAdapter ad, int reason) {
                    if (delegate != null)
                        delegate.onVastError(ad, reason);
                }

                @Override
                public final void onVastReplay(AdAdapter ad) {
                    if (delegate != null)
                        delegate.onVastReplay(ad);
                }

                @Override
                public final void onVastSkip(AdAdapter ad) {
                    if (delegate != null)
                        delegate.onVastSkip(ad);
                }

                @Override
                public final void onVastProgress(AdAdapter ad, int position) {
                    if (delegate != null)
                        delegate.onVastProgress(ad, position);
                }

                @Override
                public final void onOfferDisplayed(Offer offer) {
                    if (delegate != null)
                        delegate.onOfferDisplayed(offer);
                }

                @Override
                public final void onOfferAccepted() {
                    if (delegate != null)
                        delegate.onOfferAccepted();
                }

                @Override
                public final void onOfferRejected() {
                    if (delegate != null)
                        delegate.onOfferRejected();
                }

                @Override
                public final void onOpenMRaidUrl(String url) {
                    if (delegate != null)
                        delegate.onOpenMRaidUrl(url);
                }

                @Override
                public final void sendRequestToBeacon(String url) {
                    if (delegate != null)
                        delegate.sendRequestToBeacon(url);
                }
            }
}
