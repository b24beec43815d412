/*
 * Stand-in for Huawei Mobile Services' ODID answer (HMS opendevice): see
 * {@code com.huawei.hms.opendevice.OpenDevice}.
 */
package com.huawei.hms.support.api.opendevice;

import androidx.annotation.NonNull;

public final class OdidResult {

    private final String id;

    public OdidResult(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
