package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * A plain HTTP call to any address (no SDK server headers), run on the calling thread: the body of
 * the reply is kept as text, or written to the given output stream.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSRestClient {

    /**
     * The names are sent as the HTTP method.
     */
    public enum RequestMethod {
        GET, DELETE
    }

    private final String url;
    private int connectionTimeout;
    private int socketTimeout;
    @Nullable
    private OutputStream outputStream;
    private int responseCode;
    private String errorMessage;
    private String response;
    private boolean timeout;

    public MRGSRestClient(@NonNull String url) {
        this.url = url;
    }

    /**
     * Milliseconds; 0 waits forever.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Read timeout in milliseconds while waiting for data; 0 waits forever.
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * The body of the reply goes to this stream instead of {@link #getResponse()}.
     */
    public void setOutputStream(@Nullable OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Sends the request and reads the reply; a timeout is no exception but {@link #isTimeout()}.
     */
    public void Execute(@NonNull RequestMethod method) throws IOException {
        MRGSLog.vp("MRGSRestClient " + method + " " + url);
        // Outside the try, so an error here reaches the caller with nothing yet to close.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setUseCaches(false);
            connection.setRequestMethod(method.name());
            // This sends the request. From status 400, getInputStream throws, so the error stream
            // is read instead; it is null when there is no body.
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A null stream leaves the body empty, so the response is "".
            for (int count; in != null && (count = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, count);
            }
            if (outputStream != null) {
                // The whole body is held in memory before it goes to the stream.
                body.writeTo(outputStream);
            } else {
                // Decoded as UTF-8 whatever charset the reply declares.
                response = new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (SocketTimeoutException e) {
            // Other IOExceptions reach the caller. A timeout before the status leaves the code 0.
            timeout = true;
        } finally {
            MRGSStreamUtils.closeSilently(in);
            connection.disconnect();
        }
    }

    /**
     * The HTTP status, 0 when no reply came.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The status line's reason phrase, given on success too.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Null when the body went to the output stream or the request timed out.
     */
    public String getResponse() {
        return response;
    }

    /**
     * A later Execute never resets it.
     */
    public boolean isTimeout() {
        return timeout;
    }
}
