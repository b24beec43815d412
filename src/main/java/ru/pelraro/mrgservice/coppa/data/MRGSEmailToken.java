/*
 * Immutable token-check record built only through the from factory from one JSON object. Missing
 * keys fall back to defaults instead of throwing.
 */
package ru.pelraro.mrgservice.coppa.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class MRGSEmailToken {
    private static final String J_TOKEN = "token";
    private static final String J_VALID = "isValid";
    private static final String J_PROCEEDED = "proceeded";

    private final String token;
    private final boolean isValid;
    private final boolean isProceeded;

    private MRGSEmailToken(@NonNull final JSONObject json) {
        this.token = json.optString(J_TOKEN);
        // optInt gives 0 for an absent or non-numeric key, so only an explicit 1 counts as true;
        // for example "isValid": 2 gives false.
        this.isValid = json.optInt(J_VALID) == 1;
        this.isProceeded = json.optInt(J_PROCEEDED) == 1;
    }

    @NonNull
    public static MRGSEmailToken from(final JSONObject json) {
        return new MRGSEmailToken(json);
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isProceeded() {
        return isProceeded;
    }
}
