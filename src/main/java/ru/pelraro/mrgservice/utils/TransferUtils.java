/*
 * Turns an HttpRequest's URL into a nested MRGSMap of the form params → GET → action plus the
 * query pairs. For a path of /api/v1/status and a query of id=7&lang=en, action is "status" and
 * the inner map also holds id "7" and lang "en".
 */
package ru.pelraro.mrgservice.utils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.net.URL;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.api.HttpRequest;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TransferUtils {
    private static final String KEY_ACTION = "action";
    private static final String KEY_PARAMS = "params";
    private static final String KEY_GET = "GET";

    private TransferUtils() {
    }

    @NonNull
    public static MRGSMap toMRGSMap(@NonNull HttpRequest httpRequest) {
        MRGSMap params = new MRGSMap();
        params.put(KEY_ACTION, retrieveAction(httpRequest.url()));
        // Query pairs are added after action, so a query key named action replaces the value taken
        // from the path.
        params.putAll(retrieveQuery(httpRequest.url()));
        MRGSMap map = new MRGSMap();
        map.put(KEY_PARAMS, new MRGSMap(KEY_GET, params));
        return map;
    }

    @NonNull
    private static String retrieveAction(@NonNull URL url) {
        final String[] chunks = url.getPath().split("/");
        // String.split drops trailing empty strings, so a path such as /a/b/ yields "b". A path of
        // "/" yields no chunks, and the length check turns that into "".
        return chunks.length > 0 ? chunks[chunks.length - 1] : "";
    }

    @NonNull
    private static Map<Object, Object> retrieveQuery(@NonNull URL url) {
        final Map<Object, Object> parameters = new MRGSMap();
        final String query = url.getQuery();
        if (MRGSStringUtils.isNotEmpty(query)) {
            final String[] chunks = query.split("&");
            for (String chunk: chunks) {
                // Each pair is split on its first "=", so a value keeps any "=" it holds. A pair
                // with no "=", such as "a" in "a&b=1", gets an empty value. Values are not
                // URL-decoded.
                final String[] pair = chunk.split("=", 2);
                parameters.put(
                        pair[0],
                        pair.length > 1 ? pair[1] : ""
                );
            }
        }
        return parameters;
    }
}
