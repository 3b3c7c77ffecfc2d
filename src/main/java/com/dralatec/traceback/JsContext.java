/*
 * Runs a named function with the given arguments and reports the outcome to a JsCallback.
 */
package com.dralatec.traceback;

public interface JsContext {
    void callFunction(JsCallback cb, String func, Object... args);
}
