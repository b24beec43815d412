package ru.pelraro.mrgservice.utils.optional;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Provider<T> {

    /**
     * Returns an instance of the required type
     */
    T get();
}
