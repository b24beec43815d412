package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.recsys.MRGSRecSysEvent;
import ru.pelraro.mrgservice.recsys.internal.RecSysImpl;

/**
 * MRGSRecSys
 * Accumulates and send data for recommendations system
 */
@SuppressWarnings("ALL")
public abstract class MRGSRecommendations {
    protected static final String TAG = "MRGSRecommendations";

    /**
     * Volatile so the lock-free first read in getInstance() sees a fully constructed object.
     */
    private static volatile MRGSRecommendations instance = null;

    @NonNull
    public static MRGSRecommendations getInstance() {
        // Reads the volatile field into a local once, so the fast path does a single volatile
        // read.
        MRGSRecommendations result = instance;
        if (null == result) {
            synchronized (MRGSRecommendations.class) {
                result = instance;
                if (null == result) {
                    // The only implementation ever created here is RecSysImpl.
                    instance = result = new RecSysImpl();
                }
            }
        }
        return result;
    }

    /**
     * There is new recommendation element displayed
     * @param uid - recommendation element ID
     * @param score - recommendation element properties/parameters and score
     */
    @Deprecated
    public abstract void offerView(String uid, MRGSMap score);

    /**
     * User clicked on recommendation element
     * @param uid - recommendation element ID
     * @param score - recommendation element properties/parameters and score
     */
    @Deprecated
    public abstract void offerClick(String uid, MRGSMap score);

    /**
     * User initiated purchase for recommendation element
     * @param uid - recommendation element ID
     * @param score - recommendation element properties/parameters and score
     */
    @Deprecated
    public abstract void offerBuy(String uid, MRGSMap score);

    /**
     * Current entry point for recommendation data; the offer methods above are deprecated.
     */
    public abstract void trackEvent(@NonNull MRGSRecSysEvent event);
}
