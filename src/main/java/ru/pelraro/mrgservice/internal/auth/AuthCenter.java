/*
 * Contract for obtaining and holding an access token: authorize fetches one, reset drops it, and
 * two checks report validity and nearness to expiry.
 */
package ru.pelraro.mrgservice.internal.auth;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface AuthCenter {

    AuthToken authorize() throws IOException;
    void reset();

    boolean isAuthorized();
    boolean isSoonExpired();

    @Nullable
    String getAccessToken();
}
