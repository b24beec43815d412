/*
 * Stand-in for the Facebook SDK's GraphResponse: the reply to a Graph call or a cloud daemon
 * request, either its JSON array or its error.
 */
package com.facebook;

import org.json.JSONArray;

public class GraphResponse {

    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    public GraphResponse(JSONArray jsonArray, FacebookRequestError error) {
        this.jsonArray = jsonArray;
        this.error = error;
    }

    /**
     * The error, or null when the call succeeded.
     */
    public FacebookRequestError getError() {
        return error;
    }

    /**
     * The reply's array, or null when it was not an array.
     */
    public JSONArray getJSONArray() {
        return jsonArray;
    }
}
