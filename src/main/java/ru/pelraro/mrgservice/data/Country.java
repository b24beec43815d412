package ru.pelraro.mrgservice.data;

import androidx.annotation.Nullable;

/**
 * Where the device is, as the SDK server locates it.
 */
public final class Country {

    /**
     * The ISO 3166-1 alpha-2 code, e.g. "US", or null when unknown.
     */
    @Nullable
    public final String country;

    /**
     * The region within the country, e.g. "CA", or null when unknown.
     */
    @Nullable
    public final String region;

    /**
     * Either part may be null on its own, e.g. a known country with no region.
     */
    public Country(@Nullable String country, @Nullable String region) {
        this.country = country;
        this.region = region;
    }
}
