/*
 * Stand-in for Google Play services' advertising id client (play-services-ads-identifier), which
 * asks the Play services app on the device. Here the device's advertising id is a random UUID made
 * once per process, as Play services make one per device; a test may make the lookup fail.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

    private static final String DEVICE_ADVERTISING_ID = UUID.randomUUID().toString();

    @Nullable
    private static volatile IOException failure;

    private AdvertisingIdClient() {
    }

    /**
     * Makes later lookups throw this, as they do when Play services can't be reached; null lets
     * them answer again.
     */
    public static void setFailure(@Nullable IOException failure) {
        AdvertisingIdClient.failure = failure;
    }

    @NonNull
    public static Info getAdvertisingIdInfo(@NonNull Context context) throws IOException {
        // The real client also throws when called on the main thread; this stub never does.
        IOException error = failure;
        if (error != null) {
            throw error;
        }
        return new Info(DEVICE_ADVERTISING_ID);
    }

    /**
     * The advertising id of a user who has not limited ad tracking.
     */
    public static final class Info {

        private final String id;

        Info(@NonNull String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            // Always false in this stub; the real Info reports the user's own setting.
            return false;
        }
    }
}
