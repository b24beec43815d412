/*
 * Puts each store's purchase data into a fresh map, adds the store tag and hands the map to the
 * tracker as a composable event for the purchase endpoint. A Google Play purchase sends its raw
 * strings, while the two MRGSMap stores send the item converted to JSON. All callers share one
 * instance.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.tracker.MRGSTrackerEvents;
import ru.pelraro.mrgservice.tracker.Tracker;

/**
 * Reports the purchases that the server validated to the SDK server, as tracker events.
 */
public final class MRGSAnalytics {

    private static final String ENDPOINT = "/event/purchase/add/";
    private static final MRGSAnalytics INSTANCE = new MRGSAnalytics();

    private MRGSAnalytics() {
    }

    @NonNull
    public static MRGSAnalytics getInstance() {
        return INSTANCE;
    }

    /**
     * A Google Play purchase: the product's details JSON, the purchase's data and its signature.
     */
    public void trackPurchase(String skuDetails, String purchaseData, String dataSignature) {
        Map<String, Object> params = new HashMap<>();
        params.put("skuDetails", skuDetails);
        params.put("purchaseData", purchaseData);
        params.put("signature", dataSignature);
        track("google", params);
    }

    public void trackSamsungPurchase(@NonNull MRGSMap item) {
        trackItem("samsung", item);
    }

    public void trackHuaweiPurchase(@NonNull MRGSMap item) {
        trackItem("huawei", item);
    }

    private void trackItem(String store, MRGSMap item) {
        Map<String, Object> params = new HashMap<>();
        // toJson turns the map into a JSONObject, including nested maps and lists, and writes null
        // values as JSONObject.NULL.
        params.put("item", MRGSJson.toJson(item));
        track(store, params);
    }

    private void track(String store, Map<String, Object> params) {
        // Each caller passes a map made just for this call, so adding the tag here changes no
        // caller's data.
        params.put("store", store);
        Tracker.getInstance().trackEvent(new MRGSTrackerEvents.ComposableEvent(ENDPOINT, params));
    }
}
