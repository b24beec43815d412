/*
 * Stand-in for Google Play services' App Set client (play-services-appset): see {@link AppSet}.
 */
package com.google.android.gms.appset;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {

    @NonNull
    Task<AppSetIdInfo> getAppSetIdInfo();
}
