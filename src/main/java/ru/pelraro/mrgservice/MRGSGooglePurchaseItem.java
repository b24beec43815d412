/*
 * Adapts the billing library's SkuDetails into the service's MRGSPurchaseItem by copying its
 * fields in the constructor. Both factories go through the private constructor. fromJson first
 * builds a SkuDetails from raw JSON and returns null if that JSON is rejected. The wrapped
 * SkuDetails is kept for callers that need the library object.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSGooglePurchaseItem extends MRGSPurchaseItem {

    private final SkuDetails skuDetails;

    @SuppressLint("WrongConstant")
    private MRGSGooglePurchaseItem(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;

        // The original JSON is kept and also parsed into dictionary, which can be null if parsing
        // fails; the token and payload steps check for that.
        rawPurchaseInfo = skuDetails.getOriginalJson();

        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = skuDetails.getSku();
        originalPrice = skuDetails.getOriginalPrice();
        // Micros amounts and cycle counts are stored as strings, e.g. 4990000 micros becomes
        // "4990000".
        originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        price = skuDetails.getPrice();
        type = skuDetails.getType();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();

        if(dictionary != null && dictionary.containsKey("purchaseToken")) {
            this.purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }

        // developerPayload is itself a JSON string. Its inner developerPayload and userId are
        // copied only when it parses, otherwise both fields keep their prior values.
        if(dictionary != null && dictionary.containsKey("developerPayload")) {
            String devPayload = (String) dictionary.valueForKey("developerPayload");
            MRGSMap payloadMap = MRGSJson.mapWithString(devPayload);
            if(payloadMap != null) {
                this.developerPayload = (String) payloadMap.objectForKey("developerPayload");
                this.userId = (String) payloadMap.objectForKey("userId");
            }
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public boolean hasIntroductoryPrice() {
        // True only when the intro price, period and micros are all non-empty.
        return !MRGSStringUtils.isEmpty(introductoryPrice) && !MRGSStringUtils.isEmpty(introductoryPeriod) && !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails skuDetails) {
        return new MRGSGooglePurchaseItem(skuDetails);
    }

    /**
     * Returns null on JSONException, so callers must check the result.
     */
    static MRGSGooglePurchaseItem fromJson(String json) {
        try {
            SkuDetails skuDetails = new SkuDetails(json);
            return new MRGSGooglePurchaseItem(skuDetails);
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
            return null;
        }
    }
}
