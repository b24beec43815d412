/*
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user and when the sign-in ends.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String userId;
    private final Date expires;

    public AccessToken(String userId, Date expires) {
        this.userId = userId;
        this.expires = expires;
    }

    /**
     * The token of the signed-in user, or null.
     */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getUserId() {
        return userId;
    }
}
