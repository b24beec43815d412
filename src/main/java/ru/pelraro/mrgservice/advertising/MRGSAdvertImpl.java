package ru.pelraro.mrgservice.advertising;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;

/**
 * A cross-promo advert: it asks the server for its campaign and keeps what comes back, the
 * campaign's content or the fact that loading failed.
 */
public class MRGSAdvertImpl {

    private final boolean test;
    private final int advertisingId;
    /**
     * Volatile, so a value set on one thread is seen by readers on another.
     */
    @Nullable
    private volatile MRGSMap content;
    private volatile boolean loadingError;

    /**
     * @param test          checks the test campaign instead of the live one
     * @param advertisingId the advert's index in the Advertising module, which routes the replies
     */
    public MRGSAdvertImpl(boolean test, int advertisingId) {
        this.test = test;
        this.advertisingId = advertisingId;
    }

    /**
     * Asks the server for the campaign; the content or the error comes back to this advert.
     */
    public void checkCampaign() {
        MRGSMap sendingParams = new MRGSMap("cross_promo", true);
        // The index goes in the sending params so that the reply can be routed back to this
        // advert.
        sendingParams.put("advertisingid", advertisingId);
        MRGSTransferManager.sendRequest(test ? "iuas_test_campaign" : "iuas_check_campaign", null, sendingParams);
    }

    public void processContentCheck(MRGSMap content) {
        // A new content clears an earlier error.
        this.content = content;
        loadingError = false;
    }

    /**
     * The content of an earlier check is kept.
     */
    public void onLoadingError() {
        loadingError = true;
    }

    /**
     * The campaign of the last check, or null before one arrived.
     */
    @Nullable
    public MRGSMap getContent() {
        return content;
    }

    /**
     * True when the last check failed.
     */
    public boolean hasLoadingError() {
        return loadingError;
    }
}
