/*
 * Stand-in for Huawei Mobile Services' advertising id client (HMS ads-identifier), which asks the
 * HMS Core app on the device. Here the device's OAID is a random UUID made once per process, as
 * HMS makes one per device; a test may limit ad tracking, and the OAID then reads all zeros, as
 * it does on a device where the user turned personalised ads off.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

    private static final String DEVICE_OAID = UUID.randomUUID().toString();
    private static final String LIMITED_OAID = "00000000-0000-0000-0000-000000000000";

    private static volatile boolean limitAdTracking;

    private AdvertisingIdClient() {
    }

    public static void setLimitAdTracking(boolean limitAdTracking) {
        AdvertisingIdClient.limitAdTracking = limitAdTracking;
    }

    @NonNull
    public static Info getAdvertisingIdInfo(@NonNull Context context) throws IOException {
        boolean limited = limitAdTracking;
        return new Info(limited ? LIMITED_OAID : DEVICE_OAID, limited);
    }

    public static final class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(@NonNull String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
