/*
 * Static helpers that read the advertising and vendor identifiers and network reachability,
 * turning "unavailable" into null or false. Each getter and `has*` check calls the matching client
 * wrapper's `getId` itself, so the two calls don't share a cached value.
 */
package ru.pelraro.mrgservice.internal.utils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.IdClient;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeviceUtils {

    private DeviceUtils() {
        // NOP
    }

    @Nullable
    public static String getAdvertisingId() {
        String advertisingId = AdvertisingIdClientWrapper.getClient().getId();
        // `IdClient.INVALID_ID` is a sentinel value and counts as no id, the same as null.
        if (advertisingId == null || advertisingId.equals(IdClient.INVALID_ID)) {
            return null;
        } else {
            return advertisingId;
        }
    }

    /**
     * Gives the same true or false as checking whether `getAdvertisingId` returns non-null.
     */
    public static boolean hasAdvertisingId() {
        String advertisingId = AdvertisingIdClientWrapper.getClient().getId();
        return advertisingId != null && !advertisingId.equals(IdClient.INVALID_ID);
    }

    @Nullable
    public static String getVendorId() {
        String vendorId = VendorIdClientWrapper.getClient().getId();
        if (vendorId == null || vendorId.equals(IdClient.INVALID_ID)) {
            return null;
        } else {
            return vendorId;
        }
    }

    /**
     * Gives the same true or false as checking whether `getVendorId` returns non-null.
     */
    public static boolean hasVendorId() {
        String vendorId = VendorIdClientWrapper.getClient().getId();
        return vendorId != null && !vendorId.equals(IdClient.INVALID_ID);
    }

    public static boolean isNetworkAvailable() {
        try {
            // A reachability of 0 means no network; any exception, for example from device lookup,
            // also yields false.
            return MRGSDevice.instance().getReachability() != 0;
        } catch (Exception ex) {
            return false;
        }
    }
}
