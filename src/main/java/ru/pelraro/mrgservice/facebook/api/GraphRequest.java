/*
 * Builds and runs Graph API calls for one Token. The constructor seeds the access_token query
 * parameter and the first path segment, and subclasses may append more with addPath and addParam
 * before calling either execute method. execute runs executeRequest in the background: it builds
 * the URL with createGraphPath, performs the HTTP call and screens a 200 body for an "error" key.
 * The text is then parsed as a JSON map or list to suit the callback. Callbacks are invoked from
 * that background runnable, so any repost to the UI thread is up to the subclasses.
 */
package ru.pelraro.mrgservice.facebook.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.internal.api.ApiUtils;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GraphRequest {

    public final static int ERROR_API = 4;

    /**
     * Shared with subclasses, which read isGameLogin and can refresh it in place; it also selects
     * the base URL.
     */
    protected final Token token;

    public final static String DEFAULT_URL = "https://graph.facebook.com";
    public final static String GAME_URL = "https://graph.fb.gg";
    public final static String GRAPH_API_VERSION = "v11.0";
    private final LinkedList<String> pathComponents = new LinkedList<String>();
    /**
     * Pairs are already encoded and kept in insertion order, so a repeated key is sent twice.
     */
    private final LinkedList<MRGSPair<String, String>> params = new LinkedList<MRGSPair<String, String>>();

    public GraphRequest(@NonNull Token token, @NonNull String path) {
        this.token = token;

        // Added before any subclass parameter, so access_token comes first in the query string.
        addParam("access_token", token.getAccessToken());
        addPath(path);
    }

    protected void addPath(@NonNull String path) {
        try {
            // Each call encodes its string as one segment; on an encoding failure the exception is
            // logged and the segment is left out.
            pathComponents.add(URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    protected void addParam(@NonNull String key, @NonNull String value) {
        try {
            // Key and value are encoded separately, so an '=' or '&' inside a value cannot split
            // the pair; on failure the parameter is logged and skipped.
            params.add(new MRGSPair<String, String>(
                    URLEncoder.encode(key, "UTF-8"),
                    URLEncoder.encode(value, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    private String createGraphPath() {
        ArrayList<Object> path = new ArrayList<Object>(2 + pathComponents.size());
        path.add(token.isGameLogin() ? GAME_URL : DEFAULT_URL);
        path.add(GRAPH_API_VERSION);
        path.addAll(pathComponents);

        return MRGSStringUtils.join(path, "/") + joinParams();
    }

    private String joinParams() {
        // Returns an empty string rather than a lone "?" when there are no parameters.
        if (params.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder("?");
        Iterator<MRGSPair<String, String>> it = params.iterator();
        while (it.hasNext()) {
            MRGSPair<String, String> param = it.next();
            sb.append(String.format(Locale.US, "%s=%s", param.first, param.second));

            // The separator goes only between pairs, so two params give "?a=1&b=2" with no
            // trailing "&".
            if (it.hasNext()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    @NonNull
    private MRGSRestClient createRequest() {
        MRGSRestClient restClient = new MRGSRestClient(createGraphPath());
        restClient.setConnectionTimeout(5000);
        restClient.setSocketTimeout(5000);

        return restClient;
    }

    public void execute(@NonNull final RequestMapCallback callback, @NonNull final MRGSRestClient.RequestMethod method) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<String, MRGSError> response = executeRequest(method);

                // A non-null error takes precedence, and the body is parsed only when
                // executeRequest returned text.
                if (response.second != null) {
                    callback.onError(response.second);
                } else {
                    Optional<MRGSMap> result = parseObjectResponse(response.first);

                    if (result.isPresent()) {
                        callback.onSuccess(result.get());
                    } else {
                        // When the JSON helper returns null for the text, the caller gets a
                        // generic -1 decode error.
                        callback.onError(new MRGSError(-1, "Can not decode response"));
                    }
                }
            }
        });
    }

    public void execute(@NonNull final RequestListCallback callback, @NonNull final MRGSRestClient.RequestMethod method) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<String, MRGSError> response = executeRequest(method);

                if (response.second != null) {
                    callback.onError(response.second);
                } else {
                    Optional<MRGSList> result = parseListResponse(response.first);

                    if (result.isPresent()) {
                        callback.onSuccess(result.get());
                    } else {
                        callback.onError(new MRGSError(-1, "Can not decode response"));
                    }
                }
            }
        });
    }

    @NonNull
    private MRGSPair<String, MRGSError> executeRequest(@NonNull MRGSRestClient.RequestMethod method) {
        // Zero or negative reachability fails at once with ERROR_NO_CONNECTION, and no HTTP call
        // is made.
        if (MRGSDevice.instance().getReachability() <= 0) {
            return new MRGSPair<String, MRGSError>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }

        try {
            MRGSRestClient restClient = createRequest();
            restClient.Execute(method);

            if (restClient.getResponseCode() == ApiUtils.HTTP_OK) {
                String response = restClient.getResponse();
                // A 200 with an empty body is still a failure (-1, "Data is empty"). A non-empty
                // body is checked for an embedded error before it is returned as text.
                if (!MRGSStringUtils.isEmpty(response)) {
                    Optional<MRGSError> error = tryParseAsError(response);
                    if (error.isPresent()) {
                        return new MRGSPair<String, MRGSError>(null, error.get());
                    } else {
                        return new MRGSPair<String, MRGSError>(response, null);
                    }
                } else {
                    return new MRGSPair<String, MRGSError>(null, new MRGSError(-1, "Data is empty"));
                }
            } else if (restClient.isTimeout()) {
                return new MRGSPair<String, MRGSError>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
            } else {
                return new MRGSPair<String, MRGSError>(null, new MRGSError(restClient.getResponseCode(), "HTTP Response error"));
            }
        } catch (Throwable e) {
            return new MRGSPair<String, MRGSError>(null, new MRGSError(-1, e.getMessage()));
        }
    }

    @NonNull
    private Optional<MRGSError> tryParseAsError(@NonNull String response) {
        MRGSMap map = MRGSJson.mapWithString(response);
        // A 200 body whose JSON has an "error" key is treated as a failure with ERROR_API. The
        // value is cast to String, and a non-String value throws inside executeRequest's try,
        // which turns it into a -1 error.
        if (map != null && map.containsKey("error")) {
            return Optional.of(new MRGSError(MRGSAuthenticationModule.ERROR_API, (String) map.get("error")));
        } else {
            return Optional.empty();
        }
    }

    @NonNull
    private Optional<MRGSMap> parseObjectResponse(@NonNull String response) {
        // A body that cannot be read as a map gives an empty Optional rather than null.
        return Optional.ofNullable(MRGSJson.mapWithString(response));
    }

    @NonNull
    private Optional<MRGSList> parseListResponse(@NonNull String response) {
        return Optional.ofNullable(MRGSJson.listWithString(response));
    }

    public interface RequestMapCallback {
        void onSuccess(MRGSMap result);

        void onError(MRGSError error);
    }

    public interface RequestListCallback {
        void onSuccess(MRGSList result);

        void onError(MRGSError error);
    }
}
