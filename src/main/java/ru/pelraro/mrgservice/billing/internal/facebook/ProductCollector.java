/*
 * Loads the Facebook cloud-gaming product catalog and converts it into Product objects whose type
 * comes from the products request. The constructor copies the requested SKU-to-type pairs into a
 * map. collect(callback) stores the callback first and then issues the catalog request, whose
 * response goes to onFailure or onSuccess. Entries that parse successfully are appended to
 * validItems, and that same list is handed to the callback.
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
import java.util.TreeMap;

import org.json.JSONArray;

import ru.pelraro.mrgservice.MRGSBillingEntities;
import ru.pelraro.mrgservice.MRGSBillingError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.utils.MRGSPair;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ProductCollector implements Collector<List<Product>> {

    private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";

    private final List<Product> validItems;
    /**
     * Keyed by SKU, so if the request lists a SKU twice, the later pair wins. For example,
     * ("coins","consumable") followed by ("coins","nonconsumable") leaves "nonconsumable".
     */
    private final Map<String, String> skusWithTypes = new TreeMap<>();

    private final Context context;
    @NonNull private Collector.ResultCallback<List<Product>> resultCallback;

    public ProductCollector(@NonNull Context context, @NonNull MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        this.context = context;

        validItems = new ArrayList<>(productsRequest.getItems().size());

        for (MRGSPair<String, String> item : productsRequest.getItems()) {
            skusWithTypes.put(item.first, item.second);
        }
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Product>> resultCallback) {
        this.resultCallback = resultCallback;
        collect();
    }

    void collect() {
        InAppPurchaseLibrary.getCatalog(context, null, new DaemonRequest.Callback() {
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
            fillResult(response);
        }
        // Reached whether or not the response had an array, so a missing array still reports
        // success with no products added.
        resultCallback.onSuccess(validItems);
    }

    private void fillResult(@NonNull JSONArray response) {
        for (int index = 0; index < response.length(); ++index) {
            try {
                final Product product = Product.from(response.getJSONObject(index));

                // The type is looked up by SKU in the request map, so a catalog entry whose SKU
                // was not requested is still added, with a null type. Entries that Product.from
                // rejects, or that cannot be read, are logged by the catch and skipped.
                product.type = skusWithTypes.get(product.getSku());
                validItems.add(product);
            } catch (Throwable e) {
                MRGSLog.error(TAG + " error parse skuDetails: " + e);
            }
        }
    }

    private void onFailure(FacebookRequestError error) {
        MRGSLog.error(TAG + " error loading skuDetails. Response message: " + error);
        resultCallback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
    }
}
