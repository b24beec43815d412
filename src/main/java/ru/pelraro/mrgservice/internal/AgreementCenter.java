package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;

/**
 * Keeps the user's acceptance of the agreement, one record per app id (the version accepted, the
 * time, the choices), and tells it against the version in force, the remote config's gdprVersion.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AgreementCenter {

    private static final String PREFS_NAME = "mrgs.gdpr";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TIME = "time";
    private static final String KEY_ADVERTISING = "advertising";
    private static final String KEY_COPPA = "coppa";

    private static final AgreementCenter instance = new AgreementCenter();

    private AgreementCenter() {
    }

    @NonNull
    public static AgreementCenter getInstance() {
        return instance;
    }

    /**
     * The version of the agreement in force: the remote config's, or its default before a config
     * arrived.
     */
    public int getAgreementVersion() {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getConfig();
        return config != null ? config.getGdprVersion() : MRGSConfig.DEFAULT_GDPR_VERSION;
    }

    /**
     * Records that the user of the app accepted the agreement in force, now.
     */
    public void acceptAgreement(@NonNull Context context, @Nullable String appId, boolean withAdvertising, boolean fromCoppa) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(key(appId, KEY_VERSION), getAgreementVersion())
                .putInt(key(appId, KEY_TIME), MRGS.timeUnix())
                .putBoolean(key(appId, KEY_ADVERTISING), withAdvertising)
                .putBoolean(key(appId, KEY_COPPA), fromCoppa)
                .apply();
    }

    /**
     * True when the version in force is newer than the one the user of the started app accepted
     * (or when there is none).
     */
    public boolean hasNewAgreementVersion() {
        // A missing version reads as 0, so any positive version in force counts as new; accepted 2
        // against 3 is also new.
        return prefs().getInt(key(appId(), KEY_VERSION), 0) < getAgreementVersion();
    }

    /**
     * True when the user of the started app accepted any version of the agreement.
     */
    public boolean isAgreementAcceptedAtLeastOnce() {
        // The time key is written only by acceptAgreement, so its presence means an acceptance
        // happened.
        return prefs().contains(key(appId(), KEY_TIME));
    }

    @NonNull
    private static SharedPreferences prefs() {
        return MRGService.getSharedPreferences(PREFS_NAME);
    }

    @Nullable
    private static String appId() {
        return MRGSApplication.instance().getAppId();
    }

    @NonNull
    private static String key(@Nullable String appId, @NonNull String field) {
        // E.g. app id "123" gives "123.version"; a null app id gives "null.version".
        return appId + "." + field;
    }
}
