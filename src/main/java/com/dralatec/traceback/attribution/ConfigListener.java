/*
 * Callback for code that needs a RemoteConfig once it is ready.
 */
package com.dralatec.traceback.attribution;

public interface ConfigListener {
    void onConfigReady(RemoteConfig remoteConfig);
}
