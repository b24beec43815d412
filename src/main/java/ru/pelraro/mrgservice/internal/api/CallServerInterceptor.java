/*
 * Final link of the interceptor chain, turning an HttpRequest into an HttpURLConnection exchange
 * and an HttpResponse. intercept opens the connection with the chain's timeouts and adds the
 * request headers plus Connection: close. performRequest then writes any body and reads the
 * status, the headers and, only for status 200, the response text. The connection is disconnected
 * after each attempt, and failures reach the caller as IOException.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class CallServerInterceptor implements Interceptor {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String twoHyphens = "--";
    private static final String lineEnd = "\r\n";
    /**
     * Computed once when the class loads, so every multipart body in this process shares the same
     * boundary.
     */
    private static final String boundary = "mrgsclient-" + System.currentTimeMillis();

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        HttpURLConnection connection = openConnection(request, chain.connectTimeoutMillis(),
                chain.readTimeoutMillis());

        addHeaders(connection, request);
        return execute(connection, request);
    }

    @NonNull
    private HttpURLConnection openConnection(@NonNull HttpRequest request, int connectTimeoutMillis,
                                             int readTimeoutMillis) throws IOException {
        URL url = request.url();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide redirect default onto this connection; caches are off so each
        // request reaches the server.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setUseCaches(false);
        connection.setRequestMethod(request.method().toString());

        return connection;
    }

    private void addHeaders(@NonNull HttpURLConnection connection, @NonNull HttpRequest request) {
        for (MRGSPair<String, String> header : request.headers()) {
            connection.addRequestProperty(header.first, header.second);
        }

        // close connection after the request
        connection.addRequestProperty("Connection", "close");
    }

    @NonNull
    public HttpResponse execute(@NonNull HttpURLConnection connection, @NonNull HttpRequest request) throws IOException {
        // GET and DELETE label any body text/plain, while POST uses the request's media type; HEAD
        // falls to default and throws IOException.
        switch (request.method()) {
            case GET:
            case DELETE:
                return performRequest(connection, request, MediaType.TEXT_PLAIN);
            case POST:
                return performRequest(connection, request, request.mediaType());
            default: {
                throw new IOException("Unknown request method: " + request.method());
            }
        }
    }

    @NonNull
    private HttpResponse performRequest(@NonNull HttpURLConnection connection,
                                         @NonNull HttpRequest request,
                                         @NonNull MediaType requestMediaType) throws IOException {
        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());

        InputStream inputStream = null;
        try {
            addBodyIfExists(connection, request, requestMediaType);

            // getResponseCode sends the request, so the body must already be written; -1 means the
            // response was not valid HTTP.
            int status = connection.getResponseCode();
            if (status == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            HttpResponse.Builder builder = new HttpResponse.Builder()
                    .request(request)
                    .code(status)
                    .message(connection.getResponseMessage());

            Map<String, List<String>> map = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // HttpURLConnection keys the status line with null, so it is skipped; repeated
                // headers keep only their first value.
                if (entry.getKey() == null) continue;

                builder.addHeader(entry.getKey(), entry.getValue().get(0));
            }

            // Any other code, including other 2xx, gets an empty body, so the body is never left
            // unset.
            if (status == ApiUtils.HTTP_OK) {
                inputStream = connection.getInputStream();
            }

            if(inputStream != null){
                builder.body(convertStreamToString(inputStream));
            } else {
                builder.body("");
            }

            return builder.build();
        } catch (Throwable e) {
            MRGSLog.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            // Cleanup errors are only logged so they cannot replace the result or the exception
            // from the try.
            try {
                MRGSStreamUtils.closeSilently(inputStream);
                connection.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    @NonNull
    private String getBodyContentType(@NonNull MediaType mediaType) {
        // Gives multipart/form-data; charset=utf-8;boundary=mrgsclient- followed by the class-load
        // time in milliseconds.
        if (mediaType == MediaType.MULTIPART_FORM) {
            return mediaType.toString() + ";boundary=" + boundary;
        }
        return mediaType.toString();
    }

    private void addBodyIfExists(@NonNull HttpURLConnection connection,
                                 @NonNull HttpRequest request,
                                 @NonNull MediaType mediaType) throws IOException {
        // Adding POST body if exists
        if (request.body() != null) {
            // setDoOutput must come before getOutputStream, and Content-Type before the request is
            // sent.
            connection.setDoOutput(true);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(mediaType));
            try {
                request.body().writeTo(connection.getOutputStream());
                MRGSStreamUtils.closeSilently(connection.getOutputStream());
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
                throw e;
            }
        }
    }

    /**
     * readLine drops line terminators, so lines join with nothing between them: "a\nb" becomes
     * "ab", then whitespace is trimmed. Decoding uses the platform default charset, and both
     * reader and stream are closed here.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            MRGSStreamUtils.closeSilently(reader);
            MRGSStreamUtils.closeSilently(is);
        }

        return sb.toString().trim();
    }
}
