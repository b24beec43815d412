package ru.pelraro.mrgservice;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.tracker.MRGSTrackerEvents;
import ru.pelraro.mrgservice.tracker.Tracker;

/**
 * The sign-in reports: what the social networks tell the SDK server of the game's users, sent as
 * tracker events.
 */
public final class MRGSSocial {

    private MRGSSocial() {
    }

    public static void onLogin(@NonNull String network) {
        track("/social/login/", network, new Bundle());
    }

    /**
     * Makes the signed-in user the SDK's current user and reports it.
     *
     * @param info the user's {@link MRGSUser#toBundle(String)}, with the session's
     *             {@link ru.pelraro.mrgservice.authentication.MRGSAuthInfo#toBundle()}
     */
    public static void setUserInfo(@NonNull Bundle info) {
        // A bundle with no "userId" clears the current user.
        MRGSUsers.instance().setCurrentUserId(info.getString("userId"));
        track("/social/user/", info.getString("social"), info);
    }

    public static void setFriends(@NonNull String network, int count, @NonNull Bundle info) {
        // A copy, so "count" is not added to the caller's bundle.
        Bundle params = new Bundle(info);
        params.putInt("count", count);
        track("/social/friends/", network, params);
    }

    public static void onInvite(@NonNull String network, int count) {
        Bundle params = new Bundle();
        params.putInt("count", count);
        track("/social/invite/", network, params);
    }

    /**
     * Every value becomes a JSON value through JSONObject.wrap, so arrays and collections go as
     * JSON arrays; values it cannot wrap become null.
     */
    private static void track(@NonNull String endpoint, String network, @NonNull Bundle params) {
        Map<String, Object> values = new HashMap<>();
        for (String key : params.keySet()) {
            values.put(key, JSONObject.wrap(params.get(key)));
        }
        // Put last, so the network overrides a "social" key of the parameters.
        values.put("social", network);
        Tracker.getInstance().trackEvent(new MRGSTrackerEvents.ComposableEvent(endpoint, values));
    }
}
