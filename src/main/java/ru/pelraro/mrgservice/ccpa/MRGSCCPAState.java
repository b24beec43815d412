package ru.pelraro.mrgservice.ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * The CCPA state of the user, kept in private preferences across starts.
 */
class MRGSCCPAState {

    private static final String PREFS_NAME = "mrgs.ccpa";
    private static final String KEY_UNDER_CCPA = "under_ccpa";
    private static final String KEY_PREFERENCE = "preference";
    /**
     * Renaming the file or a key loses the state kept from earlier starts.
     */
    private static final String KEY_DISABLED_EXTERNAL_SDKS = "disabled_external_sdks";

    private final SharedPreferences prefs;

    MRGSCCPAState(@NonNull Context context) {
        // The application context, so holding the preferences keeps no activity alive.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    boolean isUnderCCPA() {
        // False until set, so a fresh install counts as not under CCPA.
        return prefs.getBoolean(KEY_UNDER_CCPA, false);
    }

    void setUnderCCPA(boolean underCCPA) {
        // apply writes to disk in the background. A read right after already sees the new value.
        prefs.edit().putBoolean(KEY_UNDER_CCPA, underCCPA).apply();
    }

    /**
     * {@link MRGSCCPA#USER_PREFERENCE_SHARE} until the user chooses.
     */
    int getCCPAPreference() {
        return prefs.getInt(KEY_PREFERENCE, MRGSCCPA.USER_PREFERENCE_SHARE);
    }

    void setCCPAPreference(int preference) {
        prefs.edit().putInt(KEY_PREFERENCE, preference).apply();
    }

    /**
     * Whether the external SDKs were last told not to share data.
     */
    boolean hasDisabledExternalSDKs() {
        return prefs.getBoolean(KEY_DISABLED_EXTERNAL_SDKS, false);
    }

    void setDisabledExternalSDKs(boolean disabled) {
        prefs.edit().putBoolean(KEY_DISABLED_EXTERNAL_SDKS, disabled).apply();
    }
}
