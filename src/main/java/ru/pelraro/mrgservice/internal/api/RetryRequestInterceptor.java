/*
 * Tags every outgoing request with a fixed User-Agent and a unique request id, sends it down the
 * chain and resends it while the response counts as retryable. Each retry gets a fresh id, plus
 * headers carrying the previous id and the status code and message of the failed attempt. Waits
 * between attempts grow linearly and block the calling thread.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.utils.MRGSPair;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RetryRequestInterceptor implements Interceptor {

    /**
     * Counts retries after the first attempt, so a request is sent at most four times.
     */
    private static final int MAX_TRIES = 3;

    private static final String HEADER_PARAM_REQUEST_ID = "mrgs-request-unique-id";
    private static final String HEADER_PARAM_PREVIOUS_REQUEST_ID = "mrgs-previous-request-identifier";
    private static final String HEADER_PARAM_FAILED_REASON = "mrgs-previous-request-fail-reason";
    private static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    /**
     * Base wait: retry n waits n times this, i.e. 3 s, 6 s and 9 s, or 18 s in all before the last
     * try.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        int currentTries = 0;
        HttpRequest request = withUserAgent(chain.request());
        request = withRequestId(request);
        HttpResponse response = chain.proceed(request);
        while (currentTries < MAX_TRIES && canRetry(response)) {
            currentTries++;
            try {
                Thread.sleep(RETRY_DELAY * currentTries);
            } catch (InterruptedException ignore) {
            }
            // Uses the request just sent, so each previous-id header points at the attempt
            // immediately before it, not at the first one.
            request = swapRequestId(request, response);
            response = chain.proceed(request);
        }
        return response;
    }

    private HttpRequest withUserAgent(@NonNull HttpRequest originalRequest) {
        return originalRequest
            .newBuilder()
            .addHeader(HEADER_PARAM_USER_AGENT, "MRGSHTTPRequest")
            .build();
    }

    private HttpRequest withRequestId(@NonNull HttpRequest originalRequest) {
        return originalRequest
            .newBuilder()
            .addHeader(HEADER_PARAM_REQUEST_ID, MRGS.generateUniqueId())
            .build();
    }

    private HttpRequest swapRequestId(@NonNull HttpRequest originalRequest, @NonNull HttpResponse lastResponse) {
        MRGSPair<String, String> header = null;
        // Only the first header with the request-id name is taken.
        for (MRGSPair<String, String> pair : originalRequest.headers()) {
            if (pair.first.equals(HEADER_PARAM_REQUEST_ID)) {
                header = pair;
                break;
            }
        }
        if (header != null) {
            originalRequest.headers.remove(header);
        }
        // The last retry's link headers are replaced too, so each retry sends one of each.
        originalRequest.headers.removeIf(pair -> pair.first.equals(HEADER_PARAM_PREVIOUS_REQUEST_ID)
                || pair.first.equals(HEADER_PARAM_FAILED_REASON));
        String reason = "code: " + lastResponse.code() + " message: " + lastResponse.message();
        return originalRequest
            .newBuilder()
            .addHeader(HEADER_PARAM_REQUEST_ID, MRGS.generateUniqueId())
            .addHeader(HEADER_PARAM_PREVIOUS_REQUEST_ID, header != null ? header.second : "")
            .addHeader(HEADER_PARAM_FAILED_REASON, reason)
            .build();
    }

    /**
     * A null response is retried. Otherwise retrying stops on ApiUtils' OK, bad-input and
     * action-not-found codes, and every other code is retried.
     */
    private boolean canRetry(HttpResponse response) {
        if (response == null) {
            return true;
        }
        int code = response.code();
        return code != ApiUtils.HTTP_OK && code != ApiUtils.HTTP_BAD_INPUT_PARAMS && code != ApiUtils.HTTP_ACTION_NO_FOUND;
    }
}
