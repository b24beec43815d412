package ru.pelraro.mrgservice.facebook.mobile.data;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * The game's Facebook settings, from the "Facebook" bundle of the modules' configurations:
 * "enable" ("true" turns it on) and "appId"; and the permissions the login asks for, which grow
 * as the game asks for more.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppSettings {

    private final String appId;
    private final boolean enabled;
    private final String encryptString;
    /**
     * A linked set drops duplicates and keeps first-asked order: adding [email, public_profile]
     * then [email, user_friends] gives "email,public_profile,user_friends".
     */
    private final Set<String> permissions = new LinkedHashSet<>();

    public AppSettings(@NonNull Bundle config, @NonNull String encryptString) {
        this.appId = config.getString("appId");
        // Case-insensitive "true" turns it on; a missing key or any other text leaves it off.
        this.enabled = Boolean.parseBoolean(config.getString("enable", "false"));
        this.encryptString = encryptString;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A config without an appId is not valid, even when enabled.
     */
    public boolean isValid() {
        return MRGSStringUtils.isNotEmpty(appId);
    }

    public String getAppId() {
        return appId;
    }

    public String getEncryptString() {
        return encryptString;
    }

    /**
     * Synchronized together with getPermissions so that a join never sees the set mid-change.
     */
    public synchronized void addPermissions(@NonNull List<String> permissions) {
        this.permissions.addAll(permissions);
    }

    /**
     * The permissions to ask for, comma-separated.
     */
    @NonNull
    public synchronized String getPermissions() {
        return MRGSStringUtils.join(permissions, ",");
    }
}
