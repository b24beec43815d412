/*
 * Posts the app id and a refresh token as a refresh_token grant to the MyGames token page, and
 * turns the JSON reply into MyGames credentials for the stored callback. Failures from the shared
 * post path go to that callback's onError.
 */
package ru.pelraro.mrgservice.mygames.request;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;

/**
 * Trades a MyGames refresh token for new session tokens.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RefreshTokenRequest extends MyGamesRequest {

    private final String appId;
    private final String refreshToken;
    /**
     * Set by getToken and read by onReply and onError, so each instance serves one getToken call
     * at a time; a second call before the reply sends both results to the newer callback.
     */
    private MRGSLoginCallback callback;

    public RefreshTokenRequest(@NonNull String appId, @NonNull String refreshToken) {
        this.appId = appId;
        this.refreshToken = refreshToken;
    }

    /**
     * The callback gets credentials holding the new tokens, on a background thread.
     */
    public void getToken(@NonNull MRGSLoginCallback callback) {
        this.callback = callback;
        MRGSMap params = new MRGSMap();
        params.put("mrgs_id", appId);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        post(MRGService.getMRGSHost().getMyGamesToken(), params);
    }

    @Override
    void onReply(@NonNull JSONObject reply) throws JSONException {
        MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
        // Expiry is MRGS.timeUnix() plus expires_in: at time 1000 with expires_in 3600 it is 4600.
        // A missing field throws JSONException, which the base class reports as an API error.
        credentials.setAuthInfo(new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
                reply.getString("access_token"), reply.getString("refresh_token"),
                MRGS.timeUnix() + reply.getInt("expires_in")));
        callback.onSuccess(credentials);
    }

    @Override
    void onError(@NonNull MRGSError error) {
        callback.onError(error);
    }
}
