package com.dralatec.traceback;

import android.content.Context;

/** An integration with another SDK; the app hands it to the start, which initializes it. */
public interface TracebackListener {
    void initialize(Context context);

    String getListenerName();

    String getListenerVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();

    void shutdown();
}
