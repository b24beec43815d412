/*
 * Keeps one process-wide current user id in a single instance; MRGSSocial.setUserInfo sets it from
 * sign-in reports, and the volatile field makes a value written on one thread visible to readers
 * on others.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The game's current user.
 */
public final class MRGSUsers {

    private static final MRGSUsers INSTANCE = new MRGSUsers();

    @Nullable
    private volatile String currentUserId;

    private MRGSUsers() {
    }

    @NonNull
    public static MRGSUsers instance() {
        return INSTANCE;
    }

    @Nullable
    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Set by the sign-in reports ({@link MRGSSocial#setUserInfo}).
     */
    public void setCurrentUserId(@Nullable String userId) {
        currentUserId = userId;
    }
}
