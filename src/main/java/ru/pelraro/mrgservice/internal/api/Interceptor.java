package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.RestrictTo;

import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Interceptor {

    HttpResponse intercept(Chain chain) throws IOException;

    /**
     * Gives each interceptor the request, the call and the timeouts, and lets it pass the request
     * on.
     */
    interface Chain {
        /**
         * The sent or ready to send request.
         */
        HttpRequest request();

        /**
         * Passes the request to the next interceptor in the chain.
         */
        HttpResponse proceed(HttpRequest request) throws IOException;

        /**
         * @return the call represented by this chain.
         */
        Call call();

        /**
         * @return the network connection time out in milliseconds.
         */
        int connectTimeoutMillis();

        /**
         * @return the read time out in milliseconds.
         */
        int readTimeoutMillis();

    }
}
