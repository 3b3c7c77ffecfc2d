package com.dralatec.traceback.integrations.fuse;

/**
 * The entry of the Fuse integration: an app hands one to the SDK's start, which initializes it.
 * <pre>SdkCore.start(application, listener, new TracebackFuse());</pre>
 */
public final class TracebackFuse extends FuseIntegrationListener {
}
