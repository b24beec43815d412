/*
 * Fixed-message IOException for authorization failures, which only code in this package can
 * construct.
 */
package ru.pelraro.mrgservice.internal.api.exceptions;

import androidx.annotation.RestrictTo;

import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AuthException extends IOException {

    AuthException() {
        super("Auth Error");
    }
}
