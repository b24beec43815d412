/*
 * Wraps one Reason and exposes its code and description as the outcome of showing the COPPA flow.
 */
package ru.pelraro.mrgservice.coppa;

import androidx.annotation.NonNull;

public class MRGSCOPPAShowResult {

    private final Reason reason;

    public MRGSCOPPAShowResult(@NonNull final Reason reason) {
        this.reason = reason;
    }

    public int getCode() {
        return reason.code;
    }

    @NonNull
    public String getDescription() {
        return reason.description;
    }

    @NonNull
    public Reason getResultReason() {
        return reason;
    }

    /**
     * Codes are set explicitly rather than taken from the ordinal, so reordering the constants
     * keeps them. For example, AGREEMENT_ACCEPTED gives code 2 and description
     * "AgreementAccepted".
     */
    public enum Reason {
        UNKNOWN(0, "Unknown"),
        USER_OVERAGED(1, "UserIsOveraged"),
        AGREEMENT_ACCEPTED(2, "AgreementAccepted"),
        NO_AGREEMENT_UPDATES(3, "NoAgreementUpdates"),
        OUTSIDE_SCOPE_COPPA(4, "OutsideTheScopeOfCOPPA");

        public final int code;
        @NonNull
        public final String description;

        Reason(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }
}
