package com.dralatec.traceback.attribution;

import org.json.JSONObject;

/** Callback receiving either a JSON result or a failure. */
public interface ResultCallback {
  public void onSuccess(JSONObject resultMap);

  public void onFailure(HttpResult result);

}
