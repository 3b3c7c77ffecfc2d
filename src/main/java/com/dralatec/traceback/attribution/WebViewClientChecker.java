package com.dralatec.traceback.attribution;

import android.webkit.WebViewClient;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

/**
 * Tests reflected object fields for the integration utilities. A field passes only when its
 * declared type is exactly WebViewClient; a field declared as a subclass type does not match.
 */
final class WebViewClientChecker implements IntegrationUtils.ObjectFieldChecker {

    private TrackerBase tracker;

    WebViewClientChecker(TrackerBase tracker) {
        this.tracker = tracker;
    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField objectField) {
        Field f = objectField.getField();
        return WebViewClient.class.equals(f.getType());
    }
}
