/*
 * A pending email entry holding the address, its server token and a creation time in epoch
 * milliseconds. It converts to and from JSON for CoppaStorage.
 */
package ru.pelraro.mrgservice.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Email {
    private static final String J_EMAIL = "email";
    private static final String J_TOKEN = "token";
    private static final String J_TIMESTAMP = "timestamp";

    private final String email;
    private final String token;
    private final long timestamp;

    public Email(@NonNull final String email, @NonNull final String token) {
        this.email = email;
        this.token = token;
        // The timestamp is taken at creation, so the same email and token created twice get
        // different timestamps.
        this.timestamp = System.currentTimeMillis();
    }
    /**
     * Uses the strict getters, so a missing or mistyped key throws JSONException; readEmails
     * catches that and skips the entry.
     */
    public Email(@NonNull final JSONObject json) throws JSONException {
        this.email = json.getString(J_EMAIL);
        this.token = json.getString(J_TOKEN);
        this.timestamp = json.getLong(J_TIMESTAMP);
    }

    @NonNull
    public static Email from(@NonNull final JSONObject json) throws JSONException {
        return new Email(json);
    }

    @NonNull
    public static Email create(@NonNull final String email, @NonNull final String token) {
        return new Email(email, token);
    }

    @NonNull
    public String getEmail() {
        return this.email;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(J_EMAIL, this.email);
        json.put(J_TOKEN, this.token);
        json.put(J_TIMESTAMP, this.timestamp);
        return json;
    }
}
