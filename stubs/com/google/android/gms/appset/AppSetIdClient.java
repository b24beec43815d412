package com.google.android.gms.appset;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' App Set client (play-services-appset): see {@link AppSet}.
 */
public interface AppSetIdClient {

    @NonNull
    Task<AppSetIdInfo> getAppSetIdInfo();
}
