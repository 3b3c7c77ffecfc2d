package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

/**
 * Supplies the fields that the integration utilities scan on a view, by delegating to
 * EventUtils.getFields with its flag set to true.
 */
final class WebViewClientFieldGetter implements IntegrationUtils.FieldGetter {

    private TrackerBase tracker;

    WebViewClientFieldGetter(TrackerBase tracker) {
        this.tracker = tracker;
    }

    @Override
    public final Field[] get(Object view) {
        return EventUtils.getFields(view, true);
    }
}
