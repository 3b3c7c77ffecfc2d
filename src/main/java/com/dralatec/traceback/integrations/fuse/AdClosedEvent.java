/*
 * Handles the ad-closed notification: when the current adapter passes isFuseIntegration it posts a
 * closed event, then moves the current ad state into the previous slots and records the close
 * time, which selectAdData uses for its 2500 ms window.
 */
package com.dralatec.traceback.integrations.fuse;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

final class AdClosedEvent extends LocalEvent {

    private FuseIntegrationListener owner;

    AdClosedEvent(FuseIntegrationListener owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onEvent(JSONObject eventData, Object... params) {
        // Send event
        if (FuseIntegrationListener.isFuseIntegration(owner.currentIntegration)) {
            // Posted before the reset below, because buildEventData reads currentAdData and
            // currentIntegration.
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, owner.buildEventData());
        }

        // Reset ad data
        owner.previousAdData = owner.currentAdData;
        owner.previousIntegration = owner.currentIntegration;
        owner.currentIntegration = null;
        owner.currentAdData = null;
        owner.closedAtMillis = IntegrationUtils.currentTimeInMillis();
    }
}
