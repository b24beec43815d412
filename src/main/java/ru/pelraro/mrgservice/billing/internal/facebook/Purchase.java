/*
 * Read-only view of one purchase record from the Facebook cloud-gaming purchases response, keeping
 * the raw JSON alongside the parsed fields. Every field except type is read once in the
 * constructor. type starts as null and is filled in by OwnedPurchasesCollector through the
 * package-private setType once the matching product is known.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Purchase {

    private static final String J_PRODUCT_ID = "productID";
    private static final String J_PAYMENT_ID = "paymentID";
    private static final String J_PURCHASE_TIME = "purchaseTime";
    private static final String J_PURCHASE_TOKEN = "purchaseToken";
    private static final String J_SIGNED_REQUEST = "signedRequest";
    private static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String J_IS_CONSUMED = "isConsumed";
    private static final String J_PRICE = "purchasePrice";
    private static final String J_PRICE_CURRENCY = "currency";
    private static final String J_PRICE_AMOUNT = "amount";

    private final JSONObject originalPurchase;
    private final String sku;
    private final String paymentId;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String signedRequest;
    private final String developerPayload;
    private final String price;
    private final String currency;
    private final boolean isConsumed;

    private String type;

    private Purchase(@NonNull JSONObject o) {
        this.originalPurchase = o;

        this.sku = o.optString(J_PRODUCT_ID, "");

        // A missing or empty productID stops construction with IllegalArgumentException;
        // OwnedPurchasesCollector catches it and drops that record.
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        this.paymentId = MRGSJson.optString(o, J_PAYMENT_ID);
        // org.json's optLong and optBoolean return 0 and false when the key is absent or
        // unreadable. So a record without purchaseTime reports 0, and one without isConsumed
        // counts as not consumed.
        this.purchaseTime = o.optLong(J_PURCHASE_TIME);
        this.purchaseToken = MRGSJson.optString(o, J_PURCHASE_TOKEN);
        this.signedRequest = MRGSJson.optString(o, J_SIGNED_REQUEST);
        this.developerPayload = MRGSJson.optString(o, J_DEVELOPER_PAYLOAD);
        this.isConsumed = o.optBoolean(J_IS_CONSUMED);

        // The price sits in a nested object. For example, "purchasePrice": {"amount": "1.99",
        // "currency": "USD"} gives price "1.99" and currency "USD". When the nested object is
        // absent, both fall back to empty strings.
        final JSONObject price = o.optJSONObject(J_PRICE);

        this.price = price != null ? MRGSJson.optString(price, J_PRICE_AMOUNT) : "";
        this.currency = price != null ? MRGSJson.optString(price, J_PRICE_CURRENCY) : "";
    }

    @NonNull
    public static Purchase from(@NonNull JSONObject item) {
        return new Purchase(item);
    }

    @NonNull
    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    @NonNull
    public String getPaymentId() {
        return paymentId;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    @NonNull
    public String getCurrency() {
        return currency;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public String getSignedRequest() {
        return signedRequest;
    }

    @NonNull
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    /**
     * Holds null until setType has been called.
     */
    @NonNull
    public String getType() {
        return type;
    }

    void setType(@NonNull String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The text includes the whole raw JSON object as well as every parsed field, among them
        // the purchase token and the signed request.
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + isConsumed +
                ", type='" + type + '\'' +
                '}';
    }
}
