/*
 * Parses one catalog entry JSON object into an MRGSPurchaseItem and keeps the raw object for later
 * access. The constructor throws IllegalArgumentException when productID is missing or empty;
 * other fields fall back to empty strings. For example, {"productID":"gems","price":"0.99"} gives
 * sku "gems", price "0.99", and an empty title, description and currency. The type is not set
 * here; the caller assigns it.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSPurchaseItem;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Product extends MRGSPurchaseItem {

    private static final String J_PRODUCT_ID = "productID";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_CURRENCY_CODE = "priceCurrencyCode";

    @NonNull
    private final JSONObject originalProduct;

    private Product(@NonNull JSONObject product) {
        this.originalProduct = product;

        this.sku = product.optString(J_PRODUCT_ID, "");

        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        this.title = product.optString(J_TITLE);
        this.description = product.optString(J_DESCRIPTION);
        this.price = product.optString(J_PRICE);
        this.currency = product.optString(J_PRICE_CURRENCY_CODE);
    }

    @NonNull
    public static Product from(@NonNull JSONObject product) {
        return new Product(product);
    }

    @NonNull
    public JSONObject getOriginalProduct() {
        return originalProduct;
    }
}
