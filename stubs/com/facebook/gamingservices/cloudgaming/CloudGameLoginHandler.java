/*
 * Stand-in for Facebook gaming services' CloudGameLoginHandler, which signs the player in through
 * the Facebook cloud daemon when the game runs in the Facebook cloud. Here the daemon always
 * answers, with a player made once per process, signed in for 60 days.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class CloudGameLoginHandler {

    private static final String PLAYER_ID = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);

    private static volatile boolean runningInCloud;

    private CloudGameLoginHandler() {
    }

    /**
     * True once {@link #init(Context, int)} has signed the player in.
     */
    public static boolean isRunningInCloud() {
        return runningInCloud;
    }

    /**
     * Signs the player in and makes the token the current one.
     */
    public static synchronized AccessToken init(Context context, int timeoutInSec) throws FacebookException {
        // context and timeoutInSec are ignored here, so this init never waits or fails, unlike the
        // real one.
        AccessToken token = new AccessToken(PLAYER_ID, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
        AccessToken.setCurrentAccessToken(token);
        runningInCloud = true;
        return token;
    }
}
