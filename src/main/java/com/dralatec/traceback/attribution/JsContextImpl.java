/*
 * Runs functions of a JavaScript module through the SDK's JsConnector, loading the module source
 * on first use. Each call posts a task to the connector. If the module is not loaded yet, that
 * task evaluates the source, and the load callback reads namespace and name from the JSON result,
 * marks the module loaded, then evaluates namespace.func(args) with the caller's callback. Later
 * calls skip the load and evaluate the formatted call at once.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsContextImpl implements JsContext {
   boolean loaded;
   String name;
   String namespace;
   String source;

   public JsContextImpl(String scriptSource) {
      this.source = scriptSource;
   }

   @Override
   public final void callFunction(final JsCallback cb, final String func, final Object... args) {
      final JsConnector connector = SdkCore.getInstance().getConnector();
      // With no connector the call is dropped: no task is posted and cb never hears back.
      if (connector != null) {
         SafeRunnable action = new SafeRunnable() {
            @Override
            public final void safeRun() {
               // loaded is set only after the load result parses, so a failed load leaves it false
               // and the next call evaluates the source again.
               if (!JsContextImpl.this.loaded) {
                  String moduleSource = JsContextImpl.this.source;
                  JsCallback loadCallback = new JsCallback() {
                     @Override
                     public final void onResult(String res) {
                        try {
                           JSONObject result = new JSONObject(res);
                           JsContextImpl.this.namespace = result.optString("");
                           JsContextImpl.this.name = result.optString("");
                           JsContextImpl.this.loaded = true;
                        } catch (JSONException e) {
                           // On a parse failure the requested function is never evaluated, and cb
                           // gets only this error.
                           cb.onError("Error parsing module result: " + res);
                           return;
                        }

                        // The call text joins the namespace and func with a dot, and CallFormatter
                        // adds args; cb receives this evaluation's result.
                        String src = JsConnector.CallFormatter.format(JsContextImpl.this.namespace + "." + func, args);
                        connector.post(new JsConnector.EvaluateTask(connector, src, cb));
                     }

                     @Override
                     public final void onError(String err) {
                        cb.onError("Error loading module: " + err);
                     }
                  };
                  connector.post(new JsConnector.EvaluateTask(connector, moduleSource, loadCallback));
               } else {
                  String call = JsConnector.CallFormatter.format(JsContextImpl.this.namespace + "." + func, args);
                  connector.post(new JsConnector.EvaluateTask(connector, call, cb));
               }

            }
         };
         // The loaded check and the load both run inside this posted task, not on the calling
         // thread.
         connector.post(action);
      }
   }

   @Override
   public final String toString() {
      return "JSContext(" + this.namespace + ":" + this.name + ")";
   }
}
