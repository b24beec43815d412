package ru.pelraro.mrgservice;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds the SDK's server URLs from the server address in the application bundle.
 */
public class MRGSHost {

    /**
     * The application bundle key of the server address, e.g. "https://server.example/".
     */
    public static final String SERVER_KEY = "server";

    private final String base;

    MRGSHost(@Nullable Bundle applicationConfiguration) {
        String server = applicationConfiguration != null ? applicationConfiguration.getString(SERVER_KEY) : null;
        // With no address the base becomes "/", so getConfig("100") gives "/api/100/config/".
        if (server == null) {
            MRGSLog.error("MRGSHost: the application bundle has no \"" + SERVER_KEY + "\" address");
            server = "";
        }
        this.base = server.endsWith("/") ? server : server + "/";
    }

    /**
     * The server address without its scheme, ending with "/".
     */
    @NonNull
    public String getHost() {
        int scheme = base.indexOf("://");
        return scheme < 0 ? base : base.substring(scheme + 3);
    }

    @NonNull
    public String getOauth() {
        return base + "oauth/token/";
    }

    @NonNull
    public String getConfig(String appId) {
        return makeEndpoint(appId, "/config/");
    }

    @NonNull
    public String getMetrics(String appId) {
        return makeEndpoint(appId, "/metrics/");
    }

    @NonNull
    public String createEmail(String appId) {
        return makeEndpoint(appId, "/coppa/email/create/");
    }

    @NonNull
    public String checkEmail(String appId) {
        return makeEndpoint(appId, "/coppa/email/check/");
    }

    /**
     * The MyGames sign-in's page that refreshes a session's tokens.
     */
    @NonNull
    public String getMyGamesToken() {
        return base + "pub/mygamestoken.php";
    }

    /**
     * The MyGames sign-in's page that gives a session's user.
     */
    @NonNull
    public String getMyGamesUser() {
        return base + "pub/mygamesuser.php";
    }

    /**
     * Where the server tells the device's country and region (no app, no token).
     */
    @NonNull
    public String getCountry() {
        return base + "country/";
    }

    /**
     * The URL of an application's endpoint; type is a path such as "/event/custom/add/".
     */
    @NonNull
    public String makeEndpoint(String appId, @NonNull String type) {
        return base + "api/" + appId + type;
    }
}
