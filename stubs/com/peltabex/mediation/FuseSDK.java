/* Stand-in for the Fuse mediation SDK, which no registry serves: only the members the integration calls. */
package com.peltabex.mediation;

import com.peltabex.mediation.api.RequestBuilder;

public final class FuseSDK {
    /** The SDK's core; it holds the builder of its requests. */
    public static FuseSDK core = new FuseSDK();

    private final RequestBuilder requestBuilder = new RequestBuilder();

    public static String libraryVersion() {
        return "0.0-stand-in";
    }

    /** The stand-in has no ad zones, so none offers rewarded ads. */
    public static boolean zoneHasRewarded(String zoneName) {
        return false;
    }
}
