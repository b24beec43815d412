/*
 * Stand-in for the VK sign-in, a sign-in service that is not rebuilt here: it is created and signs
 * no one in.
 */
package ru.pelraro.mrgservice.vk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MRGSVK {
    private static final String SDK_NAME = "VK";
    private static volatile MRGSVK instance;

    private MRGSVK() {
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    @NonNull
    public static MRGSVK createInstance() {
        // Each call replaces the instance. volatile lets other threads see the latest one.
        return instance = new MRGSVK();
    }

    @Nullable
    public static MRGSVK getInstance() {
        // Null until createInstance has run.
        return instance;
    }
}
