/*
 * Runs one request synchronously through the client's interceptors followed by a final
 * CallServerInterceptor that does the network exchange. execute starts the chain at index 0 with
 * the client's timeouts and returns what the chain produces.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CallImpl implements Call {

    private final RestClient client;
    private final HttpRequest originalRequest;

    CallImpl(@NonNull RestClient client, @NonNull HttpRequest originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
    }

    @Override
    public HttpRequest request() {
        return originalRequest;
    }

    @Override
    public HttpResponse execute() throws IOException {
        return getResponseWithInterceptorChain();
    }

    HttpResponse getResponseWithInterceptorChain() throws IOException {
        // Build a full stack of interceptors.
        List<Interceptor> interceptors = new ArrayList<>(client.interceptors());
        interceptors.add(new CallServerInterceptor());

        Interceptor.Chain chain = new ChainImpl(originalRequest, this, interceptors,
                client.connectTimeout, client.readTimeout, /* index */ 0);
        return chain.proceed(originalRequest);
    }
}
