/*
 * Stand-in for Google Play services' App Set API (play-services-appset), whose client asks the
 * Play services app on the device. Here the app set id is a random UUID made once per process, as
 * Play services make one per device and developer; a test may give a task of its own instead (a
 * failed one, or one that never completes).
 */
package com.google.android.gms.appset;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {

    private static final AppSetIdInfo DEVICE_APP_SET_ID = new AppSetIdInfo(UUID.randomUUID().toString());

    @Nullable
    private static volatile Task<AppSetIdInfo> answer;

    private AppSet() {
    }

    /**
     * Makes later lookups give this task; null lets them answer with the app set id again.
     */
    public static void setAnswer(@Nullable Task<AppSetIdInfo> task) {
        answer = task;
    }

    @NonNull
    public static AppSetIdClient getClient(@NonNull Context context) {
        return new AppSetIdClient() {
            @NonNull
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                Task<AppSetIdInfo> task = answer;
                return task != null ? task : Tasks.forResult(DEVICE_APP_SET_ID);
            }
        };
    }
}
