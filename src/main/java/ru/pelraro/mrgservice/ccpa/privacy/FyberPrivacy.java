/*
 * Passes the data-sharing choice to the Fyber ad SDK by setting one fixed privacy string to allow
 * sharing and another to prevent it, and logs the outcome through the base class.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

class FyberPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.fyber.inneractive.sdk.external.InneractiveAdManager";

    FyberPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        // Throwable is caught so that a missing or failing SDK, including absent classes, is
        // logged instead of crashing the caller.
        try {
            InneractiveAdManager.setUSPrivacyString("1YN-");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            InneractiveAdManager.setUSPrivacyString("1YY-");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
