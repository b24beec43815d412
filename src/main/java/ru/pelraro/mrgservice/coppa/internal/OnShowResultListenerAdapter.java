/*
 * Wraps a single two-argument OnShowResultCallback as a listener. A success arrives as a result
 * with a null error, and a failure as a null result with the error. A null callback turns both
 * events into no-ops.
 */
package ru.pelraro.mrgservice.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;

/**
 * Adapts an OnShowResultCallback to the OnShowResultListener interface.
 */
class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {
    @Nullable private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(@Nullable final MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFinished(@NonNull final MRGSCOPPAShowResult result) {
        if (callback != null) {
            callback.onShowResult(result, null);
        }
    }

    @Override
    public void onShowFailed(@NonNull final MRGSError error) {
        if (callback != null) {
            callback.onShowResult(null, error);
        }
    }
}
