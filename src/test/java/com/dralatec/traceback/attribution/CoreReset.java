package com.dralatec.traceback.attribution;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** Clears the SDK's singletons, which outlive a test's Application, and gives the core the new one. */
final class CoreReset {
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[] {SdkCore.class, ActivityMonitor.class, WebViewTracker.class, EventBus.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SdkCore.getInstance().context = RuntimeEnvironment.getApplication();
    }
}
