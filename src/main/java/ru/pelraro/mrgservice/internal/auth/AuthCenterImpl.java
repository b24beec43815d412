/*
 * Obtains an access token with a client-credentials form POST to the host's OAuth URL and keeps
 * the latest one in memory. Validity checks compare the token's creation time with the device's
 * monotonic clock in whole seconds, so wall-clock changes do not affect them. The single token
 * field is replaced by authorize and cleared by reset. Readers copy it to a local first, so a
 * concurrent reset cannot null it between the check and the use.
 */
package ru.pelraro.mrgservice.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AuthCenterImpl implements AuthCenter {

    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE = "grant_type";

    private static final String GRANT_TYPE_DEFAULT = "client_credentials";

    /**
     * 300 seconds.
     */
    private static final int LESS_THAN_5_MINUTES = 60 * 5;

    private final MRGSHost host;
    private final String appId;
    private final String appSecret;

    private final RestClient client;
    private AuthToken authToken;

    public AuthCenterImpl(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSHost host) {
        // A default client with an empty interceptor list, so the token request itself bypasses
        // AuthHeaderProvider and the retry interceptor.
        this.client = new RestClient();
        this.authToken = null;
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    @Nullable
    public String getAccessToken() {
        AuthToken token = authToken;
        return token != null ? token.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        AuthToken token = authToken;
        if (token == null) {
            return false;
        }
        int now = (int) (SystemClock.elapsedRealtime() / 1000);
        // The token stays valid through its expiry second. For example, timestamp 1000 and
        // expireInSeconds 3600 stay authorized until now reaches 4600.
        return token.timestamp + token.expireInSeconds - now >= 0;
    }

    @Override
    public boolean isSoonExpired() {
        AuthToken token = authToken;
        if (token == null) {
            return true;
        }
        int now = (int) (SystemClock.elapsedRealtime() / 1000);
        // With the same token, now 4300 leaves 300 seconds and already counts as soon expired. An
        // already expired token gives a negative remainder and also counts.
        return token.timestamp + token.expireInSeconds - now <= LESS_THAN_5_MINUTES;
    }

    @Override
    public void reset() {
        this.authToken = null;
    }

    @Override
    public AuthToken authorize() throws IOException {
        MRGSMap params = new MRGSMap();
        params.put(PARAM_CLIENT_ID, appId);
        params.put(PARAM_CLIENT_SECRET, appSecret);
        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_DEFAULT);
        String bodyContent = MRGS.formatForHTTP(params, null);
        HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, bodyContent);
        HttpRequest request = new HttpRequest.Builder()
            .url(host.getOauth())
            .post(body)
            .build();

        // The status code is not checked here. An error body lacking access_token_expire fails in
        // AuthToken and surfaces as IOException, and execute's own IOException passes through
        // unchanged.
        HttpResponse response = client.newCall(request).execute();
        try {
            // The field is replaced only when parsing succeeds, so a failed call keeps the
            // previous token.
            authToken = new AuthToken(response.body());
            return authToken;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
