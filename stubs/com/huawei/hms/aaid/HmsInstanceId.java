/*
 * Stand-in for Huawei's HmsInstanceId, which asks the HMS Core app on the device for the push
 * token. Here the token is a random one made once per process, as HMS makes one per app install
 * on a device.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.UUID;

public class HmsInstanceId {

    private static final HmsInstanceId INSTANCE = new HmsInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The push token; null when it can't be had.
     */
    public String getToken() {
        return token;
    }
}
