/*
 * Fetches the player's purchases from the Facebook cloud-gaming in-app purchase library and turns
 * them into Purchase objects tagged with product types. collect(callback) stores the callback
 * first and then starts the request, so the callback field is set before any response is handled.
 * The response goes to onFailure if it carries an error, otherwise to onSuccess. Each purchase
 * takes its type from the product map passed to the constructor, looked up by SKU.
 */
package ru.pelraro.mrgservice.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import ru.pelraro.mrgservice.MRGSBillingError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Collector;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OwnedPurchasesCollector implements Collector<List<Purchase>> {

    private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";

    @NonNull private final Context context;
    /**
     * This field is not final and the constructor does not set it; only collect(ResultCallback)
     * assigns it, so that method must run before a response can be delivered.
     */
    @NonNull private Collector.ResultCallback<List<Purchase>> resultCallback;
    @NonNull private final Map<String, Product> availableProducts;

    /**
     * Collector for retrieve purchases information from Facebook IAP
     */
    public OwnedPurchasesCollector(@NonNull Context context, @NonNull Map<String, Product> availableProducts) {
        this.context = context;
        this.availableProducts = availableProducts;
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Purchase>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }

    private void collect() {
        InAppPurchaseLibrary.getPurchases(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    onFailure(response.getError());
                } else {
                    onSuccess(response.getJSONArray());
                }
            }
        });
    }

    private void onSuccess(@Nullable JSONArray response) {
        if (response != null) {
            resultCallback.onSuccess(parseResponse(response));
        } else {
            // A response without a JSON array is reported as a success with an empty list, not as
            // a failure.
            resultCallback.onSuccess(new ArrayList<Purchase>());
        }
    }

    @NonNull
    private List<Purchase> parseResponse(@NonNull JSONArray response) {
        final List<Purchase> parsedItems = new ArrayList<>();
        for (int index = 0; index < response.length(); ++index) {
            try {
                final Purchase purchase = Purchase.from(response.getJSONObject(index));
                // If a purchase's SKU is not in availableProducts, product is null and the next
                // line throws. The catch logs the error and leaves that purchase out of the list,
                // as it does for any record that Purchase.from rejects because its SKU is empty.
                final Product product = availableProducts.get(purchase.getSku());

                purchase.setType(product.getType());
                parsedItems.add(purchase);
            } catch (Throwable e) {
                MRGSLog.error(TAG + " error parse skuDetails: " + e);
            }
        }
        return parsedItems;
    }

    private void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading transactions. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }
}
