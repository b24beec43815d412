/*
 * Contract for asynchronous billing data loaders: collect starts the work, and the callback later
 * receives either a result or an MRGSError.
 */
package ru.pelraro.mrgservice.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSError;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Collector<Result> {
    void collect(@NonNull ResultCallback<Result> callback);

    interface ResultCallback<T> {
        void onSuccess(@NonNull T result);

        void onFailed(@NonNull MRGSError error);
    }
}
