package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * The game as the SDK knows it: its SDK app id and its package.
 */
public final class MRGSApplication {

    /**
     * The application bundle key of the SDK app id.
     */
    public static final String APP_ID_KEY = "appId";
    /**
     * The application bundle key of the SDK app secret.
     */
    public static final String APP_SECRET_KEY = "appSecret";
    /**
     * The user default of the application record.
     */
    private static final String RECORD_KEY = "MRGServiceApplication";

    /**
     * Starts with no context and no ids, so every getter returns null until setUp. volatile makes
     * a setUp on one thread visible to instance() on others.
     */
    private static volatile MRGSApplication instance = new MRGSApplication(null, null);

    @Nullable
    private final String appId;
    @Nullable
    private final String appSecret;
    @Nullable
    private final Context context;

    private MRGSApplication(@Nullable Context context, @Nullable Bundle applicationConfiguration) {
        this.context = context;
        this.appId = applicationConfiguration != null ? applicationConfiguration.getString(APP_ID_KEY) : null;
        this.appSecret = applicationConfiguration != null ? applicationConfiguration.getString(APP_SECRET_KEY) : null;
    }

    /**
     * Each call replaces the instance. The record is written only when absent, so it keeps the
     * time of the first start.
     */
    static void setUp(@NonNull Context context, @NonNull Bundle applicationConfiguration) {
        instance = new MRGSApplication(context, applicationConfiguration);
        if (MRGS.getUserDefaults(RECORD_KEY, null) == null) {
            writeRecord();
        }
    }

    /**
     * Keeps the time of the first start (int unix seconds) in the application record, encoded
     * with the applications key, which MRGSFirebaseAnalytics reads.
     */
    private static void writeRecord() {
        try {
            byte[] record = MRGSArchive.archivedDataWithRootObject(new MRGSMap("applicationRegisterTime", MRGS.timeUnix()));
            // The key string's bytes in the platform default charset. The reader must build its
            // key the same way.
            byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes();
            // Base64.DEFAULT breaks lines every 76 characters, so the reader's decoding has to
            // accept line breaks.
            MRGS.setUserDefaults(RECORD_KEY, Base64.encodeToString(MRGS.encode(record, key), Base64.DEFAULT));
        } catch (IOException e) {
            // Nothing is stored on failure, so the next setUp tries again.
            MRGSLog.error("MRGSApplication: the application record is not kept", e);
        }
    }

    @NonNull
    public static MRGSApplication instance() {
        return instance;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * The game's package name.
     */
    @Nullable
    public String getApplicationBundleName() {
        return context != null ? context.getPackageName() : null;
    }

    /**
     * The game's version name.
     */
    @Nullable
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : null;
    }

    /**
     * The game's version code.
     */
    @Nullable
    public String getApplicationBuild() {
        PackageInfo info = packageInfo();
        // The long version code, which joins versionCode with versionCodeMajor, as decimal text.
        return info != null ? String.valueOf(info.getLongVersionCode()) : null;
    }

    @Nullable
    private PackageInfo packageInfo() {
        try {
            // Flag 0 asks for no extra data. No context, or an unknown package, gives null.
            return context != null ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
