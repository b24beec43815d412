package ru.pelraro.mrgservice.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.facebook.mobile.FacebookMobile;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;

/**
 * The game's way to Facebook: the authentication module creates it at the start from the
 * "Facebook" bundle of the modules' configurations, and {@link #getInstance()} gives it.
 */
public final class MRGSFacebook {
    private static final String SDK_NAME = "Facebook";
    /**
     * Volatile so that getInstance, which is not synchronized, sees the instance createInstance
     * published.
     */
    private static volatile Facebook instance = null;

    private MRGSFacebook() {
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * Only the first call creates it, restoring the stored session; later calls give it as it is.
     */
    @NonNull
    public static synchronized Facebook createInstance(@NonNull AppSettings appSettings) {
        // Later calls with other settings are ignored; the first settings stay in force.
        if (instance == null) {
            instance = new FacebookMobile(appSettings);
        }
        return instance;
    }

    /**
     * Null before the start created it.
     */
    @Nullable
    public static Facebook getInstance() {
        // Only logs; callers still get null and must check it.
        if (instance == null) {
            MRGSLog.error("MRGSFacebook not initialized!!!");
        }
        return instance;
    }
}
