/*
 * Immutable HTTP client settings (connect and read timeouts in milliseconds and an interceptor
 * list) that act as a Call.Factory, handing each request to a new CallImpl together with the
 * client itself. Builder holds the mutable settings and build() snapshots them into a RestClient.
 * newBuilder() goes the other way, so a variant can be made from an existing client without
 * changing it.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RestClient implements Call.Factory {

    /**
     * Ten seconds each, used when the builder's timeout setters are not called.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 10000;

    final int connectTimeout;
    final int readTimeout;
    /**
     * Kept in the order the interceptors were added to the builder.
     */
    final List<Interceptor> interceptors;

    public RestClient() {
        this(new Builder());
    }

    RestClient(@NonNull Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        // The list is copied, so interceptors added to the builder later leave this client as it is.
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    public int readTimeoutMillis() {
        return readTimeout;
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    @Override
    public Call newCall(HttpRequest request) {
        // Each call gets a fresh CallImpl, and the client's fields are all final, so one instance
        // can serve many requests.
        return new CallImpl(this, request);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        int connectTimeout;
        int readTimeout;
        /**
         * The copy constructor fills this from a client's list, so addInterceptor on a builder
         * from newBuilder appends after the client's existing interceptors.
         */
        final List<Interceptor> interceptors = new ArrayList<>();

        public Builder() {
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
            readTimeout = DEFAULT_READ_TIMEOUT;
        }

        Builder(@NonNull RestClient client) {
            this.connectTimeout = client.connectTimeout;
            this.readTimeout = client.readTimeout;
            this.interceptors.addAll(client.interceptors);
        }

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // Stores whatever ApiUtils.checkTimeout returns for the given amount and unit.
            connectTimeout = ApiUtils.checkTimeout("connectTimeout", timeout, unit);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            readTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        /**
         * Returns the live list, not a copy, so changes made through it are seen by the next
         * build().
         */
        public List<Interceptor> interceptors() {
            return interceptors;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            // Null is rejected here, so interceptors added through this method are never null.
            if (interceptor == null) throw new IllegalArgumentException("interceptor == null");
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }
    }
}
