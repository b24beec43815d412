/*
 * Stand-in for Huawei Mobile Services' open device API (HMS opendevice), whose client asks the HMS
 * Core app on the device. Here the ODID is a random UUID made once per process, as HMS makes one
 * per device and developer.
 */
package com.huawei.hms.opendevice;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.UUID;

public final class OpenDevice {

    private static final OdidResult DEVICE_ODID = new OdidResult(UUID.randomUUID().toString());

    private OpenDevice() {
    }

    @NonNull
    public static OpenDeviceClient getOpenDeviceClient(@NonNull Context context) {
        return new OpenDeviceClient() {
            @NonNull
            @Override
            public Task<OdidResult> getOdid() {
                return new Task<>(DEVICE_ODID);
            }
        };
    }
}
