/*
 * Stand-in for the Fyber Marketplace SDK's InneractiveAdManager: it keeps the US Privacy string
 * (CCPA) it was given, as the ad SDK applies it to the ads it requests.
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {

    private static volatile String usPrivacyString;

    public static void setUSPrivacyString(String usPrivacy) {
        usPrivacyString = usPrivacy;
    }

    /**
     * The string last given, or null.
     */
    public static String getUSPrivacyString() {
        return usPrivacyString;
    }
}
