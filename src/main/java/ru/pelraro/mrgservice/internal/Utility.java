package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.api.GraphRequest;

/**
 * Helpers of the sign-in flows.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Utility {

    /**
     * The action a browser registers a service for when it can show Custom Tabs.
     */
    private static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

    private Utility() {
    }

    /**
     * True when a browser on the device offers Custom Tabs.
     */
    public static boolean isCustomTabSupported(@NonNull Activity activity) {
        // An empty list means no installed package answers the action, so the sign-in has to use
        // the WebView dialog instead.
        return !activity.getPackageManager().queryIntentServices(new Intent(CUSTOM_TABS_SERVICE), 0).isEmpty();
    }

    /**
     * The parameters of a redirect URL, from its query and its fragment.
     */
    @NonNull
    public static Bundle parseResponseUri(@NonNull String url) {
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url);
        putParameters(values, uri);
        if (uri.getFragment() != null) {
            // Fragment parameters are name=value pairs after "#". The "?" prefix lets Uri read
            // them as a query. They are read after the query, so a fragment value replaces a query
            // value of the same name.
            putParameters(values, Uri.parse("?" + uri.getFragment()));
        }
        return values;
    }

    private static void putParameters(@NonNull Bundle values, @NonNull Uri uri) {
        for (String name : uri.getQueryParameterNames()) {
            // For a repeated name, getQueryParameter gives the first value, decoded.
            values.putString(name, uri.getQueryParameter(name));
        }
    }

    /**
     * The text URL-encoded in UTF-8, to pass as a query value.
     */
    @NonNull
    public static String encodeUrl(@NonNull String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Graph API address of a Facebook user's profile picture, on the gaming host for a gaming
     * login.
     */
    @NonNull
    public static String getAvatarUrl(@NonNull String id, boolean isGameId) {
        // For example, id "42" on the default host gives DEFAULT_URL/GRAPH_API_VERSION/42/picture,
        // with the id URL-encoded.
        return String.format(Locale.US, "%s/%s/%s/picture", isGameId ? GraphRequest.GAME_URL : GraphRequest.DEFAULT_URL,
                GraphRequest.GRAPH_API_VERSION, encodeUrl(id));
    }

    /**
     * The picture of the given size in pixels.
     */
    @NonNull
    public static String getAvatarUrl(@NonNull String id, int width, int height, boolean isGameId) {
        return getAvatarUrl(id, isGameId) + String.format(Locale.US, "?width=%d&height=%d", width, height);
    }

    /**
     * A Graph API user object, {"id", "name"} (both hosts give the same fields), as an MRGSUser.
     */
    @NonNull
    public static MRGSUser parseUserInfo(@NonNull MRGSMap info, boolean isGameLogin) {
        // String.valueOf takes an id given as a number or as text. The name must be a String or
        // absent, or the cast throws.
        return new MRGSUser(String.valueOf(info.get("id")), (String) info.get("name"));
    }
}
