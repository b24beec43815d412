/*
 * Persists the OpenUDID in a dedicated SharedPreferences file obtained from MRGService.
 * getOpenUDID reads the current key. When that key is absent, it copies a value found under an
 * older key into the current key before returning it.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGService;

final class OpenUDIDStorage {

    // Do not change constants
    private static final String PREF_NAME = "open_udid_cache";
    private static final String KEY_OPEN_UDID = "openUdid";
    private static final String KEY_PRIMARY_GOOGLE_ACCOUNT = "";

    @NonNull
    private SharedPreferences getPrefs() {
        return MRGService.getSharedPreferences(PREF_NAME);
    }

    @Nullable
    public String getOpenUDID() {
        SharedPreferences prefs = getPrefs();

        String openUdid = prefs.getString(KEY_OPEN_UDID, null);
        if (openUdid != null) {
            return openUdid;
        } else {
            // Returns null when neither key holds a value, which sends OpenUDID on to its other
            // sources.
            return migrateOpenUDID(prefs);
        }
    }

    @Nullable
    private String migrateOpenUDID(@NonNull SharedPreferences prefs) {
        String openUdid = prefs.getString(KEY_PRIMARY_GOOGLE_ACCOUNT, null);
        if (openUdid != null) {
            setOpenUDID(openUdid);
        }
        return openUdid;
    }

    public void setOpenUDID(String openUDID) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate getOpenUDID sees the new value.
        getPrefs().edit().putString(KEY_OPEN_UDID, openUDID).apply();
    }
}
