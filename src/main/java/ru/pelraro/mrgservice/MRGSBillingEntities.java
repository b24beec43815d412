package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;

/**
 * What a game hands to billing.
 */
public final class MRGSBillingEntities {

    private MRGSBillingEntities() {
    }

    /**
     * The products to load from the store: each a pair of sku and product type.
     */
    public static final class MRGSBankProductsRequest {

        @NonNull
        private final List<MRGSPair<String, String>> items;

        /**
         * The list is kept, not copied, so later changes by the caller show through getItems().
         */
        public MRGSBankProductsRequest(@NonNull List<MRGSPair<String, String>> items) {
            this.items = items;
        }

        @NonNull
        public List<MRGSPair<String, String>> getItems() {
            return items;
        }
    }
}
