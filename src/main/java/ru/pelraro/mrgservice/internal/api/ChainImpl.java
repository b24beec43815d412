/*
 * One immutable step of the interceptor chain, holding the shared call, interceptor list and
 * timeouts plus a position index. proceed hands the interceptor at index a new ChainImpl at index
 * + 1, so each interceptor continues the chain by calling proceed on the chain it receives.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ChainImpl implements Interceptor.Chain {
    private final HttpRequest request;
    private final Call call;
    private final List<Interceptor> interceptors;
    private final int connectTimeout;
    private final int readTimeout;
    private final int index;

    public ChainImpl(@NonNull HttpRequest request, @NonNull Call call,
                     @NonNull List<Interceptor> interceptors, int connectTimeout, int readTimeout, int index) {
        this.request = request;
        this.call = call;
        this.interceptors = interceptors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.index = index;
    }

    @Override
    public HttpRequest request() {
        return request;
    }

    @Override
    public Call call() {
        return call;
    }

    @Override
    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    @Override
    public int readTimeoutMillis() {
        return readTimeout;
    }

    @Override
    public HttpResponse proceed(HttpRequest request) throws IOException {
        // Reached only if the last interceptor calls proceed; CallServerInterceptor, placed last
        // by CallImpl, does not.
        if (index >= interceptors.size()) {
            throw new IndexOutOfBoundsException();
        }

        // The request passed in replaces this one for the rest of the chain, so an interceptor can
        // rewrite it.
        ChainImpl next = new ChainImpl(request, call, interceptors, connectTimeout, readTimeout, index + 1);
        Interceptor interceptor = interceptors.get(index);
        HttpResponse response = interceptor.intercept(next);

        // These checks name the interceptor that failed to return a response with a body.
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        } else if (response.body() == null) {
            throw new IllegalStateException("interceptor " + interceptor + " returned a response with no body");
        }

        return response;
    }
}
