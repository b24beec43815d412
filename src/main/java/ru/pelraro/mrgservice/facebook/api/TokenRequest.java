/*
 * Extends the current token through oauth/access_token, using grant_type fb_extend_sso_token and
 * the given client token. It then refreshes the same Token object from the reply and passes it to
 * FacebookLogin. Callbacks fire from GraphRequest's background runnable.
 */
package ru.pelraro.mrgservice.facebook.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TokenRequest extends GraphRequest {

    public TokenRequest(@NonNull String clientToken, @NonNull Token token) {
        super(token, "oauth");

        // Appended after "oauth" from the superclass constructor; the two params follow
        // access_token in the query string.
        addPath("access_token");
        addParam("grant_type", "fb_extend_sso_token");
        addParam("client_id", clientToken);
    }

    public void execute(@NonNull final FacebookLogin loginCallback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap result) {
                loginCallback.onSuccess(updateToken(result));
            }

            @Override
            public void onError(MRGSError error) {
                loginCallback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Refreshes the caller's Token in place and returns that same instance, so every holder of it
     * sees the new values.
     */
    private Token updateToken(@NonNull MRGSMap response) {
        token.refresh(response);
        return token;
    }
}
