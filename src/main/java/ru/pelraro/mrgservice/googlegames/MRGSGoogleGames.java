/*
 * Stand-in for the Google Play Games sign-in, a sign-in service that is not rebuilt here: it keeps
 * the parameters it was created with and signs no one in.
 */
package ru.pelraro.mrgservice.googlegames;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MRGSGoogleGames {
    private static final String SDK_NAME = "GoogleGames";
    private static volatile MRGSGoogleGames instance;

    public final InitParams initParams;

    private MRGSGoogleGames(@NonNull InitParams initParams) {
        this.initParams = initParams;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    @NonNull
    public static MRGSGoogleGames createInstance(@NonNull InitParams initParams) {
        // Each call replaces any earlier instance with one holding the new parameters.
        return instance = new MRGSGoogleGames(initParams);
    }

    @Nullable
    public static MRGSGoogleGames getInstance() {
        // Null until createInstance has been called.
        return instance;
    }

    /**
     * The "GoogleGames" bundle of the modules' configurations: "enable" ("true" turns it on) and
     * "appId".
     */
    public static class InitParams {
        public final boolean enabled;
        public final String appId;

        public InitParams(@NonNull Bundle config) {
            // Case-insensitive "true" turns it on; a missing key or any other text leaves it off.
            enabled = Boolean.parseBoolean(config.getString("enable", "false"));
            appId = config.getString("appId");
        }
    }
}
