/*
 * Posts the app id and access token to the MyGames user page and hands the decoded user to the
 * callback stored by getUser; errors from the shared post path go to the same callback.
 */
package ru.pelraro.mrgservice.mygames.request;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;

/**
 * Fetches the user of a MyGames session.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UserRequest extends MyGamesRequest {

    private final String appId;
    private final String accessToken;
    /**
     * Overwritten by each getUser call, so an instance serves one pending request at a time.
     */
    private MRGSAuthentication.UserCallback callback;

    public UserRequest(@NonNull String appId, @NonNull String accessToken) {
        this.appId = appId;
        this.accessToken = accessToken;
    }

    /**
     * The callback gets the user, on a background thread.
     */
    public void getUser(@NonNull MRGSAuthentication.UserCallback callback) {
        this.callback = callback;
        MRGSMap params = new MRGSMap();
        params.put("mrgs_id", appId);
        params.put("access_token", accessToken);
        post(MRGService.getMRGSHost().getMyGamesUser(), params);
    }

    @Override
    void onReply(@NonNull JSONObject reply) throws JSONException {
        // The id is required: without it getString throws and the base class reports an API error.
        // A missing name becomes null.
        callback.onSuccess(new MRGSUser(reply.getString("id"), reply.optString("name", null)));
    }

    @Override
    void onError(@NonNull MRGSError error) {
        callback.onError(error);
    }
}
