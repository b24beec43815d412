/*
 * Stand-in for the Facebook gaming services' DaemonRequest: only the callback through which the
 * cloud daemon's reply comes back.
 */
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public class DaemonRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
