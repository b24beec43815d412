/*
 * Static helpers for the request layer: argument checks for timeouts and byte ranges, rules on
 * which HTTP methods may or must carry a body, and a JSON round trip for HttpRequest.
 * HttpRequest.Builder calls the body and range checks while a request is built. toJson and
 * fromJson turn a request into a JSONObject and back, using enum ordinals and a Base64 body.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ApiUtils {

    public static final int HTTP_AUTH_ERROR = 405;
    public static final int HTTP_BAD_INPUT_PARAMS = 400;
    public static final int HTTP_ACTION_NO_FOUND = 404;
    public static final int HTTP_OK = 200;

    /**
     * Backs EMPTY_REQUEST, a non-null body of length zero that post() and delete() in
     * HttpRequest.Builder use so the body rules accept them.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    // Body with empty content
    public static final HttpRequest.Body EMPTY_REQUEST = HttpRequest.Body.create(null, EMPTY_BYTE_ARRAY);

    // Json fields
    private static final String J_REQUEST_URL = "url";
    private static final String J_REQUEST_MEDIA_TYPE = "media_type";
    private static final String J_REQUEST_METHOD = "method";
    private static final String J_REQUEST_PERSISTENT = "persistent";
    private static final String J_REQUEST_BODY = "body";

    /**
     * Converts a timeout to whole milliseconds for HttpURLConnection's int setters, where 0 means
     * no timeout. 5 SECONDS gives 5000, but 500 MICROSECONDS rounds down to 0 and is rejected so a
     * positive timeout never becomes 0; above Integer.MAX_VALUE milliseconds, about 24.8 days, is
     * rejected too.
     */
    public static int checkTimeout(@NonNull String name, long timeout, TimeUnit unit) {
        if (timeout < 0) throw new IllegalArgumentException(name + " < 0");
        if (unit == null) throw new NullPointerException("unit == null");
        long millis = unit.toMillis(timeout);
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException(name + " too large.");
        if (millis == 0 && timeout > 0) throw new IllegalArgumentException(name + " too small.");
        return (int)millis;
    }

    /**
     * GET and HEAD are matched exactly and case-sensitively; a null name throws
     * NullPointerException.
     */
    public static boolean permitsRequestBody(String method) {
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    public static boolean requiresRequestBody(@NonNull String method) {
        return method.equals("POST");
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // OR-ing offset and count goes negative if either is. Subtracting avoids overflow of
        // offset + count: for length 10, offset 4, count 7, 10 - 4 = 6 < 7, so it throws.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Serializes the request to json, the body is stored in base64.
     * @param request for transform in json
     * @return transformed request to json
     */
    @NonNull
    public static JSONObject toJson(@NonNull HttpRequest request) throws JSONException, IOException {
        JSONObject json = new JSONObject();
        json.put(J_REQUEST_URL, request.url().toString());
        // Enums are stored by ordinal, so reordering MediaType or Method constants changes how
        // stored JSON is read back.
        json.put(J_REQUEST_MEDIA_TYPE, request.mediaType().ordinal());
        json.put(J_REQUEST_METHOD, request.method().ordinal());
        json.put(J_REQUEST_PERSISTENT, request.persistent());

        // Transformed in the Base64
        if (request.body() != null) {
            // The body is written out in full in memory; the key is omitted when there is no body.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            request.body().writeTo(outputStream);
            String body = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
            json.put(J_REQUEST_BODY, body);
        }

        return json;
    }

    /**
     * Deserializes a request from json.
     * @param json request in json to create request object.
     * @return object HttpRequest on successful.
     */
    @NonNull
    public static HttpRequest fromJson(@NonNull JSONObject json) throws MalformedURLException {
        URL url = new URL(json.optString(J_REQUEST_URL));
        // A missing key yields -1, and values()[-1] throws ArrayIndexOutOfBoundsException.
        Method method = Method.values()[json.optInt(J_REQUEST_METHOD, -1)];
        MediaType mediaType = MediaType.values()[json.optInt(J_REQUEST_MEDIA_TYPE, -1)];
        boolean persistent = json.optBoolean(J_REQUEST_PERSISTENT, false);
        // If no correct body exist
        HttpRequest.Body body = null;
        // "-1" marks an absent body, giving a null body that the builder rejects for POST.
        String bodyRequest = json.optString(J_REQUEST_BODY, "-1");
        if (!bodyRequest.equals("-1")) {
            // Transformed in the Bytes array
            body = HttpRequest.Body.create(mediaType, Base64.decode(bodyRequest, Base64.DEFAULT));
        }

        return new HttpRequest.Builder().url(url).mediaType(mediaType)
                .method(method, body).persistent(persistent).build();

    }

    private ApiUtils() {
        // static
    }
}
