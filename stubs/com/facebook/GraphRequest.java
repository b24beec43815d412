/*
 * Stand-in for the Facebook SDK's GraphRequest: only the callback interface that the SDK's
 * Facebook Cloud code implements.
 */
package com.facebook;

public class GraphRequest {

    /**
     * Told of the reply to a Graph call.
     */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
