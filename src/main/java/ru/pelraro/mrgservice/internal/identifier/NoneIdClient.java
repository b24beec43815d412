/*
 * Null-object IdClient for when no advertising or vendor ID source applies. It never has an ID,
 * and its Info reports a null ID with ad tracking limited.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class NoneIdClient implements IdClient {

    /**
     * Stateless, so one Info per client serves every getInfo call.
     */
    private final Info NONE = new Info() {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };

    @Override
    public Info getInfo(@NonNull Context applicationContext) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Nullable
    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }
}
