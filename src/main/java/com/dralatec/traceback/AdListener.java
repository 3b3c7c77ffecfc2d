package com.dralatec.traceback;

/** Told by the SDK when an ad is displayed and closed; the app hands it in. */
public interface AdListener {
    void adDisplayed(String integration, Advertising.AdType adType);

    void adClosed(String integration, Advertising.AdType adType);
}
