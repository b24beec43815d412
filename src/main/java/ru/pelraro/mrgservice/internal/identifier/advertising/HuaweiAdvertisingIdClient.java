/*
 * Wraps the Huawei Mobile Services advertising ID lookup behind IdClient as a lazily created,
 * process-wide singleton. The first successful getInfo call does the lookup, turns the result into
 * an immutable HuaweiInfo snapshot and caches it in a volatile field. getId and hasId read only
 * that cache, so they report nothing until getInfo has succeeded once. Double-checked locking
 * guards both the singleton and the cache, so racing first calls yield one client and one lookup.
 */
package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiAdvertisingIdClient implements IdClient {

    /**
     * Must be volatile for the double-checked locking in getClient, so a published reference
     * always points to a constructed client.
     */
    private static volatile IdClient instance;

    @NonNull
    public static IdClient getClient() {
        // Fast path without a lock once the client exists; the second check under the class lock
        // stops a racing thread from creating a second instance.
        IdClient local = instance;
        if (local == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                local = instance;
                if (local == null) {
                    local = new HuaweiAdvertisingIdClient();
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * Stays null until a lookup succeeds; when the lookup throws, nothing is cached and a later
     * call repeats it.
     */
    @Nullable
    private volatile Info info = null;

    @VisibleForTesting
    HuaweiAdvertisingIdClient() {
    }

    @Override
    @Nullable
    public String getId() {
        return info != null ? info.getId() : null;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info local = info;
        if (local == null) {
            synchronized (this) {
                local = info;
                if (local == null) {
                    // Runs inside the instance lock, so concurrent first callers wait for this
                    // single lookup; any exception from the library propagates and info is left
                    // null.
                    local = new HuaweiInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
                    info = local;
                }
            }
        }
        return local;
    }

    private static final class HuaweiInfo implements Info {

        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        /**
         * The snapshot keeps only the ID and the limit-tracking flag read from the library result.
         */
        private HuaweiInfo(@NonNull AdvertisingIdClient.Info info) {
            this.advertisingId = info.getId();
            this.isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }

        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

}
