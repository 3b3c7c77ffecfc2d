/* Stand-in for the Fuse mediation SDK, which no registry serves: only the members the integration calls. */
package com.peltabex.mediation.api;

import org.json.JSONObject;

public class RequestBuilder {
    /** The parameters sent with each request. */
    private final JSONObject params = new JSONObject();
}
