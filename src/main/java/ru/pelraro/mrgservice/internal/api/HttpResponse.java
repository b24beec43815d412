/*
 * Holds one HTTP reply, filled in step by step through the nested Builder and fixed by build().
 * The fields are package-private, so classes of the api package can read them directly while other
 * code uses the accessors.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;

/**
 * The server's reply to an {@link HttpRequest}: status, headers and body text.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpResponse {

    /**
     * The request that produced this reply, as given to the builder; null if the builder never got
     * one.
     */
    final HttpRequest request;
    final int code;
    final String message;
    final List<MRGSPair<String, String>> headers;
    final String body;

    HttpResponse(@NonNull Builder builder) {
        this.request = builder.request;
        this.code = builder.code;
        this.message = builder.message;
        // The builder's own list is kept, not a copy, so a header added to the builder after
        // build() also shows here.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    /**
     * The body text; "" when there is none.
     */
    public String body() {
        return body;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        // Example: 204 gives true, while 304 and a code of 0 (the builder's default when code() is
        // never called) give false.
        return code >= 200 && code < 300;
    }

    public static class Builder {

        private HttpRequest request;
        private int code;
        private String message;
        private final List<MRGSPair<String, String>> headers = new ArrayList<>();
        private String body;

        public Builder request(HttpRequest request) {
            this.request = request;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        @NonNull
        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
