package ru.pelraro.mrgservice.facebook.mobile.data;

import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSError;

/**
 * The outcome of a Facebook login or token refresh.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface FacebookLogin {
    /**
     * When the login dialog gives it, this runs on the main thread.
     */
    void onSuccess(Token token);

    void onError(MRGSError error);
}
