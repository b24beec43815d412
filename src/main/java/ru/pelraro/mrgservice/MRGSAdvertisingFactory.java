package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

/**
 * Makes the cross-promo adverts of the Advertising module.
 */
public final class MRGSAdvertisingFactory {

    private MRGSAdvertisingFactory() {
    }

    /**
     * Adds a new advert to the started Advertising module, which routes its campaign replies to
     * it.
     *
     * @param test the advert checks the test campaign instead of the live one
     */
    @NonNull
    public static MRGSAdvertImpl createMRGSAdvertising(boolean test) {
        // The advert's index is read and the advert is added in this order. Indexes therefore run
        // 0, 1, 2 in order of creation.
        MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        // The advert's index is the count of those added before it.
        MRGSAdvertImpl advert = new MRGSAdvertImpl(test, module.getAdvertisingCount());
        // Once added, the module routes campaign replies to this advert.
        module.addAdvertising(advert);
        return advert;
    }
}
