/*
 * Immutable result of a send-email request, read by the from factory from the response JSON; an
 * absent key yields an empty string.
 */
package ru.pelraro.mrgservice.coppa.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class MRGSSendEmailResult {
    private static final String J_EMAIL = "email";
    private static final String J_TOKEN = "token";

    private final String email;
    private final String token;

    private MRGSSendEmailResult(@NonNull final JSONObject json) {
        this.email = json.optString(J_EMAIL);
        this.token = json.optString(J_TOKEN);
    }

    @NonNull
    public static MRGSSendEmailResult from(@NonNull final JSONObject json) {
        return new MRGSSendEmailResult(json);
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
