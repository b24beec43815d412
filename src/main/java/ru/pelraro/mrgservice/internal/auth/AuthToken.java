/*
 * Parses the JSON body of a token response into final fields and stamps it with the
 * monotonic-clock time of creation in seconds. AuthCenterImpl adds expireInSeconds to that stamp
 * to judge validity.
 */
package ru.pelraro.mrgservice.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class AuthToken {

    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_TOKEN_TYPE = "token_type";
    private static final String J_ACCESS_TOKEN_EXPIRE = "access_token_expire";
    private static final String J_EXPIRES_IN = "expires_in";
    private static final String J_SCOPE = "scope";

    public final String accessToken;
    public final String tokenType;
    public final String scope;
    public final int expireInSeconds;
    public final int accessTokenExpireSeconds;
    final int timestamp;

    public AuthToken(@NonNull String authorizeResponse) throws JSONException {
        JSONObject json = new JSONObject(authorizeResponse);
        accessToken = json.optString(J_ACCESS_TOKEN);
        tokenType = json.optString(J_TOKEN_TYPE);
        scope = json.optString(J_SCOPE);
        // A missing expires_in gives 0, so the token counts as expired once the next second
        // starts.
        expireInSeconds = json.optInt(J_EXPIRES_IN);
        // The only required key: if it is absent or not a number, JSONException is thrown and no
        // token is built. The other keys fall back to empty strings or 0.
        accessTokenExpireSeconds = json.getInt(J_ACCESS_TOKEN_EXPIRE);
        timestamp = (int) (SystemClock.elapsedRealtime() / 1000);
    }
}
