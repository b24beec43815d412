/*
 * Holds a project's config as immutable values, read once from a JSON object through the
 * package-level factory from. Every field is read with org.json opt getters, so absent or mistyped
 * keys fall back to defaults instead of throwing. The source JSON is kept as a string for logging.
 */
package ru.pelraro.mrgservice.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A simple data model with the config data of the current project.
 */
public final class MRGSConfig {

    // default gdpr date in UnixTime format (number of seconds elapsed since January 1, 1970 UTC).
    // 1591736400 corresponds to 2020/06/09 21:00:00 GMT+0
    static final int DEFAULT_GDPR_DATE = 1591736400;
    /**
     * The version default reuses the date default, so a config lacking both keys reports the same
     * number for each.
     */
    public static final int DEFAULT_GDPR_VERSION = DEFAULT_GDPR_DATE;

    // json fields
    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_MY_TRACKER_SDK = "mytrackerSDK";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_TEST_PROJECT = "testProject";

    private final String bundleId;
    private final String externId;
    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final String myTrackerApiKey;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final String originalJson;

    private MRGSConfig(@NonNull JSONObject json) {
        // Missing string keys yield an empty string rather than null.
        bundleId = json.optString(J_BUNDLE_ID);
        externId = json.optString(J_EXTERN_ID);
        // Only the date and version get explicit defaults; the other int field, platformNum, falls
        // back to 0 when absent.
        gdprDate = json.optInt(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        gdprVersion = json.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Only an exact 1 turns this on: a missing key reads as 0, and a value of 2 also gives
        // false.
        shouldUseLocaleForMyGames = json.optInt(J_MY_GAMES_LOCALE) == 1;
        myTrackerApiKey = json.optString(J_MY_TRACKER_SDK);
        platformNum = json.optInt(J_PLATFORM_NUM);
        platformTitle = json.optString(J_PLATFORM_TITLE);
        // optBoolean gives false when the key is absent.
        isTestProject = json.optBoolean(J_TEST_PROJECT);
        // Serialized after reading, as a snapshot of the whole input, including keys this class
        // ignores.
        originalJson = json.toString();
    }

    @NonNull
    static MRGSConfig from(@NonNull JSONObject json) {
        return new MRGSConfig(json);
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public int getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public String getMyTrackerApiKey() {
        return myTrackerApiKey;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
