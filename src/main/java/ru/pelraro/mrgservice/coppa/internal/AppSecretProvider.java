/*
 * Reads the app secret from the given CoppaIml on each get call, so a secret set later through
 * setUp still reaches the API.
 */
package ru.pelraro.mrgservice.coppa.internal;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.optional.Provider;

class AppSecretProvider implements Provider<String> {
    private final CoppaIml instance;

    AppSecretProvider(@NonNull final CoppaIml instance) {
        this.instance = instance;
    }

    @Override
    public String get() {
        return instance.getAppSecret();
    }
}
