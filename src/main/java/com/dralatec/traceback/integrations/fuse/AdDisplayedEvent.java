/*
 * Records a newly displayed ad on the shared FuseIntegrationListener: its wrapped mediation data,
 * its lowercased adapter name, and cleared previous-ad state. When the adapter name passes
 * isFuseIntegration, it swaps the adapter's display listener for a forwarding one so clicks can be
 * reported, then posts a displayed event.
 */
package com.dralatec.traceback.integrations.fuse;

import android.app.Activity;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.peltabex.mediation.ads.AdAdapter;

import java.lang.reflect.Field;

import org.json.JSONObject;

final class AdDisplayedEvent extends LocalEvent {

    private FuseIntegrationListener owner;

    AdDisplayedEvent(FuseIntegrationListener owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onEvent(JSONObject eventData, Object... params) {

        // Parameter 1 is the Activity
        Activity activity = (Activity) getParam(1, params);

        // Use wrapped mediation data
        owner.currentAdData = owner.wrapMediationData(eventData, activity);

        AdAdapter adapter = FuseIntegrationListener.getAdAdapter(activity);
        // Lowercasing here means isFuseIntegration and selectAdData compare against the lowercase
        // name; no adapter leaves null, which skips everything below.
        owner.currentIntegration =  adapter != null ? adapter.getName().toLowerCase() : null;
        // Clearing these ends selectAdData's grace period for the last closed ad as soon as a new
        // ad shows.
        owner.previousAdData = null;
        owner.previousIntegration = null;

        if (FuseIntegrationListener.isFuseIntegration(owner.currentIntegration)) {

            // Register for adapter calls
            try {

                AdAdapter activeAdapter = FuseIntegrationListener.getAdAdapter(activity);
                if (activeAdapter != null) {
                    // Any failure in finding or replacing the listener is reported, and the
                    // displayed event below is still posted.
                    Field listenerField = IntegrationUtils.getFirstFieldOfType(activeAdapter, AdAdapter.DisplayListener.class);
                    AdAdapter.DisplayListener originalListener = (AdAdapter.DisplayListener)listenerField.get(activeAdapter);
                    // The original listener becomes the delegate, so each callback still reaches
                    // it.
                    listenerField.set(activeAdapter, owner.new ForwardingDisplayListener(originalListener));
                }
            }
            catch (Exception e)
            {
                IntegrationUtils.sendErrorForIntegration(FuseIntegrationListener.decodeString(20, 89, '\u563b').intern(), FuseIntegrationListener.decodeString(25, 141, '\0').intern(), FuseIntegrationListener.decodeString(4, 166, '\ubc36').intern(), e);
            }


            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, owner.buildEventData());
        }
    }
}
