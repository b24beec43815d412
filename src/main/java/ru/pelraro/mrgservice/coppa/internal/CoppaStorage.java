/*
 * Keeps COPPA state in a private SharedPreferences file: an encoded list of pending emails plus
 * two sticky boolean flags. Emails are written as a JSON array, passed through MRGS.encode with a
 * key built by encryptString, then Base64-encoded. readEmails reverses the same steps, so both
 * methods must use the same key and charset.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaStorage {
    private static final String TAG = "MRGSCOPPA.Storage";
    private static final String PREFS_NAME = "mrgs.coppa";
    private static final String KEY_EMAILS = "emails";
    private static final String KEY_PROCEED_EMAIL_BEFORE = "has_proceed_email";
    private static final String KEY_ACCEPTED_ADULT_USER = "was_accepted_adult_user";

    private final Context context;

    public CoppaStorage(@NonNull final Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        // Preferences are looked up on every call rather than cached, so each method sees the
        // current file state.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public List<Email> readEmails() {
        final List<Email> emails = new ArrayList<>();
        final SharedPreferences prefs = getPrefs();
        final String raw = prefs.getString(KEY_EMAILS, null);
        // A missing or empty value yields an empty list rather than an error.
        if (MRGSStringUtils.isEmpty(raw)) {
            return emails;
        }

        JSONArray data = null;
        try {
            // This reverses writeEmails: Base64 decoding, then MRGS.decode with the same key, then
            // UTF-8 text.
            final String json = new String(
                    MRGS.decode(android.util.Base64.decode(raw, android.util.Base64.DEFAULT),
                            encryptString(ENCRYPT_BUFFER).getBytes()
                            ),
                    Charset.forName("utf-8")
                    );
            data = new JSONArray(json);
        } catch (JSONException e) {
            Log.d(TAG, "parse a json of email failed", e);
        }

        if (data == null) {
            return emails;
        }

        for (int i = 0; i < data.length(); i++) {
            try {
                // Each entry is parsed on its own, so one malformed entry is logged and skipped
                // while the others are still returned.
                final Email email = Email.from(data.optJSONObject(i));
                emails.add(email);
            } catch (Throwable e) {
                Log.d(TAG, "parse a token failed", e);
            }
        }
        return emails;
    }

    public boolean hasSavedPendingEmails() {
        final SharedPreferences prefs = getPrefs();
        final String raw = prefs.getString(KEY_EMAILS, null);
        // This tests only whether the key is present, not whether its content decodes to any
        // email.
        return raw != null;
    }

    /**
     * Entries whose toJson throws are dropped, and the rest are stored.
     */
    public void writeEmails(@NonNull final List<Email> emails) {
        String data = null;

        final JSONArray store = new JSONArray();
        for (Email one : emails) {
            try {
                final JSONObject json = one.toJson();
                store.put(json);
            } catch (JSONException e) {
                Log.d(TAG, "write a email to storage failed", e);
            }
        }

        // An empty list, or one where every entry failed, stores null, which removes the key, so
        // hasSavedPendingEmails then returns false.
        if (store.length() > 0) {
            data = android.util.Base64.encodeToString(
                    MRGS.encode(store.toString().getBytes(Charset.forName("utf-8")),
                            encryptString(ENCRYPT_BUFFER).getBytes()),
                    android.util.Base64.DEFAULT);
        }
        final SharedPreferences prefs = getPrefs();
        prefs.edit().putString(KEY_EMAILS, data).apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        final SharedPreferences prefs = getPrefs();
        return prefs.getBoolean(KEY_PROCEED_EMAIL_BEFORE, false);
    }

    /**
     * The flag is only ever set to true here; nothing in this class resets it.
     */
    public void trackAcceptedEmail() {
        getPrefs().edit().putBoolean(KEY_PROCEED_EMAIL_BEFORE, true).apply();
    }

    public boolean wasAcceptedAdultUser() {
        return getPrefs().getBoolean(KEY_ACCEPTED_ADULT_USER, false);
    }

    /**
     * This flag is also only ever set to true, and shouldShowCoppaInternal checks it first.
     */
    public void trackAcceptedAdultUser() {
        getPrefs().edit().putBoolean(KEY_ACCEPTED_ADULT_USER, true).apply();
    }

    public void clearEmails() {
        getPrefs().edit().remove(KEY_EMAILS).apply();
    }

    // Key material for the stored emails; decoded by encryptString
    private static final int[] ENCRYPT_BUFFER = {0, 0, 0, 0, 0, 0, 0, 0};

    @NonNull
    public String encryptString(final int[] buffer) {
        String string = "";
        for (int i = 0; i < buffer.length; i++) {
            string += (char)(buffer[i] ^ (i+39));
        }
        return string;
    }
}
