/*
 * Base for one external SDK's data-sharing switch: subclasses make the change and name the SDK,
 * and the two helpers log the outcome under one tag.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Hands the user's data-sharing choice to one external SDK.
 */
abstract class BasePrivacy {

    private static final String TAG = "MRGSGDPR";

    BasePrivacy(@NonNull Activity activity) {
    }

    public abstract void allowShareData();

    public abstract void preventShareData();

    /**
     * The SDK's name, for the log.
     */
    @NonNull
    abstract String getLibraryName();

    /**
     * The log text includes getLibraryName(), so a subclass should return its name before the
     * first call.
     */
    void logSuccessCall(boolean allow) {
        Log.v(TAG, getLibraryName() + ": data sharing " + (allow ? "allowed" : "prevented"));
    }

    void logFailedCall(boolean allow, @NonNull Throwable e) {
        Log.e(TAG, getLibraryName() + ": could not " + (allow ? "allow" : "prevent") + " data sharing", e);
    }
}
