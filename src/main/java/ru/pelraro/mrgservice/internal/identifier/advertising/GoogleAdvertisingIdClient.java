/*
 * Wraps the Google Play services advertising ID lookup behind IdClient as a lazily created,
 * process-wide singleton. getInfo does the lookup once, turns the library result into an immutable
 * GoogleInfo snapshot and caches it. getId and hasId only read that cache, so they return null or
 * false until some caller has completed getInfo successfully. Both the singleton and the cache use
 * double-checked locking, so concurrent first calls create one client and do one lookup.
 */
package ru.pelraro.mrgservice.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleAdvertisingIdClient implements IdClient {

    /**
     * Volatile so that a thread reading a non-null reference also sees a fully built client, which
     * the double-checked locking in getClient depends on.
     */
    private static volatile IdClient instance;

    @NonNull
    public static IdClient getClient() {
        // The volatile field is read once into a local and checked again under the class lock, so
        // two threads racing on the first call still create only one client.
        IdClient local = instance;
        if (local == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                local = instance;
                if (local == null) {
                    local = new GoogleAdvertisingIdClient();
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * Holds the result of the first successful getInfo; if the lookup throws, it stays null and
     * the next getInfo call tries again.
     */
    @Nullable
    private volatile Info info = null;

    @VisibleForTesting
    GoogleAdvertisingIdClient() {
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
                    // The lookup runs while the monitor is held, so other first-time callers wait
                    // here instead of starting a second lookup; an exception leaves info unset and
                    // reaches the caller.
                    local = new GoogleInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
                    info = local;
                }
            }
        }
        return local;
    }

    private static final class GoogleInfo implements Info {

        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        /**
         * Only the ID and the limit-tracking flag are kept from the library object.
         */
        private GoogleInfo(@NonNull AdvertisingIdClient.Info info) {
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
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

}
