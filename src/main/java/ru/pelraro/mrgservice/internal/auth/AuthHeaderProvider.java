/*
 * Adds a Bearer Authorization header from the shared AuthCenter to each request, first fetching a
 * token when none is valid. Locking on the AuthCenter stops concurrent requests from authorizing
 * at the same time. A response with ApiUtils' auth-error code resets the token, so a later request
 * fetches a new one.
 */
package ru.pelraro.mrgservice.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import ru.pelraro.mrgservice.internal.api.ApiUtils;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.Interceptor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AuthHeaderProvider implements Interceptor {

    private static final String AUTH_HEADER = "Authorization";

    private final AuthCenter authCenter;

    public AuthHeaderProvider(@NonNull AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        // The fast path needs a valid token with more than five minutes left.
        if (authCenter.isAuthorized() && !authCenter.isSoonExpired()) {
            return continueWithAuth(chain);
        } else {
            synchronized (authCenter) {
                // Rechecked inside the lock, so threads that waited behind one authorize call
                // reuse its token instead of requesting another.
                if (!authCenter.isAuthorized()) {
                    authCenter.authorize();
                }
            }
            if (authCenter.isAuthorized()) {
                HttpResponse response = continueWithAuth(chain);
                // The auth-error response is still returned to this caller; only later requests
                // gain from the reset.
                if (response.code() == ApiUtils.HTTP_AUTH_ERROR) {
                    authCenter.reset();
                }
                return response;
            } else {
                // Reached when authorize returned but the new token already fails isAuthorized,
                // e.g. expires_in was missing and a second has passed.
                throw new IOException("token is null");
            }
        }
    }

    private HttpResponse continueWithAuth(Chain chain) throws IOException {
        HttpRequest request = chain.request()
            .newBuilder()
            .addHeader(AUTH_HEADER, "Bearer " + authCenter.getAccessToken())
            .build();
        return chain.proceed(request);
    }
}
