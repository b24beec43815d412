package ru.pelraro.mrgservice.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * A push platform: Google (Firebase), Huawei (HMS) or Facebook Cloud.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PushMessaging {

    /**
     * Sets the platform up; it may block, so it is not called on the UI thread.
     */
    void initialize(@NonNull Context context);

    /**
     * Gives the device's push token, or null when there is none.
     */
    void getToken(@NonNull Consumer<String> callback);
}
