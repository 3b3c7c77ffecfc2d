package com.dralatec.traceback.attribution;

import android.webkit.WebChromeClient;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class ChromeClientChecker implements IntegrationUtils.ObjectFieldChecker {

    private TrackerBase tracker;

    ChromeClientChecker(TrackerBase tracker) {
        this.tracker = tracker;
    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField objectField) {
        Field f = objectField.getField();
        return WebChromeClient.class.equals(f.getType());
    }
}
