package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers of the sign-in flows.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Utility {

    private static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

    private Utility() {
    }

    /**
     * True when a browser on the device offers Custom Tabs.
     */
    public static boolean isCustomTabSupported(@NonNull Activity activity) {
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
            putParameters(values, Uri.parse("?" + uri.getFragment()));
        }
        return values;
    }

    private static void putParameters(@NonNull Bundle values, @NonNull Uri uri) {
        for (String name : uri.getQueryParameterNames()) {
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
            throw new IllegalStateException(e);
        }
    }
}
