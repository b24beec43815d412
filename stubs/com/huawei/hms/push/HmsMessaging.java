/*
 * Stand-in for Huawei push kit's HmsMessaging: only the switch that lets HMS make the push token by
 * itself.
 */
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {

    private static final HmsMessaging INSTANCE = new HmsMessaging();

    private volatile boolean autoInitEnabled;

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        // Only stored here; the real switch makes HMS request a push token.
        autoInitEnabled = enabled;
    }
}
