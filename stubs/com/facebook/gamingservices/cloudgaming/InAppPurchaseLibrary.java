/*
 * Stand-in for the Facebook gaming services' InAppPurchaseLibrary, the in-app purchases of a game
 * in Facebook's cloud: it answers the catalog and the purchases that a test gave it. By default the
 * catalog is empty and nothing is paid for.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchaseLibrary {

    private static volatile JSONArray catalog = new JSONArray();
    private static volatile JSONArray purchases = new JSONArray();
    private static volatile FacebookRequestError error;

    /**
     * What the daemon answers from now on: the products, the purchases, or the error (when not
     * null) to both.
     */
    public static void answer(JSONArray catalog, JSONArray purchases, FacebookRequestError error) {
        InAppPurchaseLibrary.catalog = catalog;
        InAppPurchaseLibrary.purchases = purchases;
        InAppPurchaseLibrary.error = error;
    }

    /**
     * context and parameters are ignored, and the callback runs at once, before this returns.
     */
    public static void getCatalog(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        reply(catalog, callback);
    }

    public static void getPurchases(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        reply(purchases, callback);
    }

    private static void reply(JSONArray items, DaemonRequest.Callback callback) {
        FacebookRequestError failure = error;
        callback.onCompleted(new GraphResponse(failure == null ? items : null, failure));
    }
}
