package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

/**
 * The errors that billing hands to its callbacks.
 */
public final class MRGSBillingError {

    private MRGSBillingError() {
    }

    /**
     * A failure reported by Facebook Cloud billing, with its code and message.
     */
    @NonNull
    public static MRGSError facebookError(int code, String message) {
        // The code passes unchanged into the MRGSError; it is not remapped to an SDK code.
        return new MRGSError(code, message);
    }
}
