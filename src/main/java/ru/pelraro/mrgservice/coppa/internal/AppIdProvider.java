/*
 * Reads the app id from the given CoppaIml on each get call, so values set later through setUp
 * still reach the API.
 */
package ru.pelraro.mrgservice.coppa.internal;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.optional.Provider;

class AppIdProvider implements Provider<String> {
    private final CoppaIml instance;

    AppIdProvider(@NonNull final CoppaIml instance) {
        this.instance = instance;
    }

    @Override
    public String get() {
        return instance.getAppId();
    }
}
