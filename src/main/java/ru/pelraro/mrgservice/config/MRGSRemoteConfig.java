package ru.pelraro.mrgservice.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The config of the game's project on the SDK server: {@link #updateConfig()} asks for it, and the
 * listeners hear when it arrives.
 */
public abstract class MRGSRemoteConfig {

    protected static final String TAG = "MRGSRemoteConfig";

    /**
     * Volatile for the double-checked creation in getInstance.
     */
    private static volatile MRGSRemoteConfig instance;

    /**
     * Told each time a config arrives.
     */
    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        // One volatile read on the common path. The second check under the lock keeps two threads
        // from each creating an instance.
        MRGSRemoteConfig result = instance;
        if (result == null) {
            synchronized (MRGSRemoteConfig.class) {
                result = instance;
                if (result == null) {
                    // Always a RemoteConfigImpl. Nothing here sets another instance.
                    instance = result = new RemoteConfigImpl();
                }
            }
        }
        return result;
    }

    public abstract boolean hasConfig();

    /**
     * The last config that arrived, or null.
     */
    @Nullable
    public abstract MRGSConfig getConfig();

    public abstract void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener);

    /**
     * Asks the server for the config; the listeners hear when it arrives.
     */
    public abstract void updateConfig();
}
