/* Stand-in for the Fuse mediation SDK, which no registry serves: only the members the integration calls. */
package com.peltabex.mediation.ads;

import com.peltabex.mediation.data.Offer;

/** An ad network's adapter; it tells its display listener what the shown ad does. */
public abstract class AdAdapter {
    protected DisplayListener displayListener;

    public abstract String getName();

    public interface DisplayListener {
        void onAdDisplayed(AdAdapter ad);

        void onAdFailedToDisplay(AdAdapter ad, AdDisplayError error);

        void onAdSkipped(AdAdapter ad);

        void onAdClicked(AdAdapter ad);

        void onAdCompleted(AdAdapter ad);

        void onRewardedVideoCompleted(AdAdapter ad);

        void onAdClosed(AdAdapter ad);

        void onVastError(AdAdapter ad, int reason);

        void onVastReplay(AdAdapter ad);

        void onVastSkip(AdAdapter ad);

        void onVastProgress(AdAdapter ad, int position);

        void onOfferDisplayed(Offer offer);

        void onOfferAccepted();

        void onOfferRejected();

        void onOpenMRaidUrl(String url);

        void sendRequestToBeacon(String url);
    }
}
