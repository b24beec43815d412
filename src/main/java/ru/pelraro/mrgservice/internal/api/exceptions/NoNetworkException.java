/*
 * IOException with a fixed message signalling that the network is not available.
 */
package ru.pelraro.mrgservice.internal.api.exceptions;

import androidx.annotation.RestrictTo;

import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class NoNetworkException extends IOException {

    public NoNetworkException() {
        super("Network is not available");
    }
}
