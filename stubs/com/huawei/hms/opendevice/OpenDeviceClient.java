/*
 * Stand-in for Huawei Mobile Services' open device client (HMS opendevice): see
 * {@link OpenDevice}.
 */
package com.huawei.hms.opendevice;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public interface OpenDeviceClient {

    @NonNull
    Task<OdidResult> getOdid();
}
