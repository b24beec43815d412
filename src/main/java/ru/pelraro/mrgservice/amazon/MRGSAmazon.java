/*
 * Stand-in for the Login with Amazon sign-in, a sign-in service that is not rebuilt here: it is
 * created and signs no one in.
 */
package ru.pelraro.mrgservice.amazon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MRGSAmazon {
    private static final String SDK_NAME = "Amazon";
    /**
     * Volatile, so getInstance on another thread sees the instance last written.
     */
    private static volatile MRGSAmazon instance;

    private MRGSAmazon() {
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * @param encryptString the key of the stored sessions, which this stand-in does not keep
     */
    @NonNull
    public static MRGSAmazon createInstance(@NonNull String encryptString) {
        // Each call replaces the instance that getInstance returns. The key is not used.
        return instance = new MRGSAmazon();
    }

    /**
     * Null until createInstance has run.
     */
    @Nullable
    public static MRGSAmazon getInstance() {
        return instance;
    }
}
