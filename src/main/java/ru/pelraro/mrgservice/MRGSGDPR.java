package ru.pelraro.mrgservice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.internal.AgreementCenter;

/**
 * The user's agreement to the app's terms (GDPR); obtained through {@link MRGSGDPRFactory}.
 */
public class MRGSGDPR {

    /**
     * The factory always hands out this one instance.
     */
    private static final MRGSGDPR instance = new MRGSGDPR();

    MRGSGDPR() {
    }

    /**
     * Records that the user of the app accepted the agreement in force.
     *
     * @param withAdvertising whether the user agreed to advertising too
     * @param fromCoppa       whether the acceptance came through the COPPA flow (a parent's consent)
     */
    public void setUserHasAcceptedAgreement(@NonNull Context context, boolean withAdvertising, boolean fromCoppa, @Nullable String appId) {
        // The argument order differs here: appId goes second. A null appId is passed on as it is.
        AgreementCenter.getInstance().acceptAgreement(context, appId, withAdvertising, fromCoppa);
    }

    public static class MRGSGDPRFactory {

        @NonNull
        public static MRGSGDPR getMRGSGDPR() {
            return instance;
        }
    }
}
