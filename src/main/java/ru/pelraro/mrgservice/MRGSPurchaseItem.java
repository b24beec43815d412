package ru.pelraro.mrgservice;

import androidx.annotation.Nullable;

/**
 * A store's product in the SDK's common shape; each store's item fills the fields it has.
 * Prices are the store's display strings, micro amounts (1,000,000 to a currency unit) strings too.
 */
public class MRGSPurchaseItem {

    protected String sku;
    protected String title;
    protected String description;
    protected String price;
    protected String currency;
    protected String originalPrice;
    /**
     * Micro amounts: "990000" is 0.99 of the currency.
     */
    protected String originalPriceMicros;
    protected String introductoryPrice;
    protected String introductoryPeriod;
    protected String introductoryPriceCycles;
    protected String introductoryPriceMicros;
    protected String purchaseToken;
    protected String developerPayload;
    protected String userId;
    /**
     * The store's JSON of the item, and the same parsed (null when it is not a JSON object).
     */
    protected String rawPurchaseInfo;
    @Nullable
    protected MRGSMap dictionary;
    /**
     * The product type ("inapp", "subs"), set by the store's item or by who requested it.
     */
    public String type;

    /**
     * Only subclasses and this package create items.
     */
    protected MRGSPurchaseItem() {
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
