/*
 * Stores a single customer user ID string in a private SharedPreferences file, opening the
 * preferences again on each call. A read returns null until a value has been stored.
 */
package ru.pelraro.mrgservice.analytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * For save the required data afterwards.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppsFlyerStorage {

    private static final String PREF_NAME = "mrgs.analytics.appsflyer";

    private static final String CUSTOMER_USER_ID_KEY = "customerUserId";

    private final Context context;

    public AppsFlyerStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getCustomerUserId() {
        return getPrefs().getString(CUSTOMER_USER_ID_KEY, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * Passing null removes the key, so the next read returns null again.
     */
    public void setCustomerUserId(@Nullable String customerUserId) {
        getPrefs().edit()
                .putString(CUSTOMER_USER_ID_KEY, customerUserId)
                .apply();
    }
}
