/*
 * Value object for one outgoing request, with its Body abstraction and Builder. The Builder
 * applies defaults and enforces the method and body rules from ApiUtils, then build checks url and
 * media type and copies the fields into the request. newBuilder starts a builder from an existing
 * request. Body.create wraps text or byte ranges into bodies that CallServerInterceptor and
 * ApiUtils.toJson write out through writeTo.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpRequest {

    final URL url;
    final Method method;
    final MediaType mediaType;
    /**
     * Taken by reference from the builder; newBuilder copies it.
     */
    final List<MRGSPair<String, String>> headers;
    final Body body;
    /**
     * Set by MRGServiceApiImpl for metrics and events and kept through the ApiUtils JSON round
     * trip.
     */
    final boolean persistent;

    HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.mediaType = builder.mediaType;
        this.headers = builder.headers;
        this.body = builder.body;
        this.persistent = builder.persistent;
    }

    public URL url() {
        return url;
    }

    public Method method() {
        return method;
    }

    public MediaType mediaType() {
        return mediaType;
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    @Nullable
    public Body body() {
        return body;
    }

    public boolean persistent() {
        return persistent;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public abstract static class Body {

        public static Body create(@Nullable final MediaType contentType, final String content) {
            // Encodes as UTF-8 first, so a multibyte character counts as several bytes in
            // contentLength.
            return create(contentType, content.getBytes(Charset.forName("utf-8")));
        }

        public static Body create(@Nullable final MediaType contentType, final byte[] content) {
            return create(contentType, content, 0, content.length);
        }

        /**
         * The range is checked up front. The body keeps a reference to the array, so later changes
         * to those bytes show up in what writeTo sends; contentLength is byteCount, not the array
         * length.
         */
        public static Body create(final @Nullable MediaType contentType, final byte[] content, final int offset, final int byteCount) {
            if (content == null) throw new NullPointerException("content == null");
            ApiUtils.checkOffsetAndCount(content.length, offset, byteCount);
            return new Body() {
                @Nullable
                @Override
                public MediaType contentType() {
                    return contentType;
                }

                @Override
                public long contentLength() {
                    return byteCount;
                }

                @Override
                public void writeTo(OutputStream outputStream) throws IOException {
                    outputStream.write(content, offset, byteCount);
                }
            };
        }

        @Nullable
        public abstract MediaType contentType();

        /**
         * -1 stands for an unknown size; bodies from create override it.
         */
        public long contentLength() throws IOException {
            return -1;
        }

        public abstract void writeTo(OutputStream outputStream) throws IOException;
    }

    public static class Builder {

        @Nullable
        private URL url;
        private Method method;
        private MediaType mediaType;
        private List<MRGSPair<String, String>> headers;
        private Body body;
        private boolean persistent;

        /**
         * Defaults are GET with no body, form media type, no headers and not persistent; url must
         * still be set before build.
         */
        public Builder() {
            this.method = Method.GET;
            // By default, if nothing to specify is used application/x-www-form-urlencoded as default
            this.mediaType = MediaType.APPLICATION_FORM;
            this.headers = new ArrayList<MRGSPair<String, String>>();
            this.persistent = false;
        }

        Builder(HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            // Copied so headers added to the new builder do not reach the source request.
            this.headers = new ArrayList<MRGSPair<String, String>>(request.headers);
            this.body = request.body;
            this.persistent = request.persistent;
        }

        /**
         * URI.create throws IllegalArgumentException on bad syntax; toURL throws it for a relative
         * URI, or MalformedURLException for an unknown protocol, which is rethrown as
         * IllegalArgumentException.
         */
        public Builder url(String url) {
            if (url == null) throw new NullPointerException("url == null");

            try {
                URI uri = URI.create(url);
                return url(uri.toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        public Builder url(URL url) {
            if (url == null) throw new NullPointerException("url == null");
            this.url = url;
            return this;
        }

        /**
         * Duplicates are kept; each pair becomes its own request property in
         * CallServerInterceptor.
         */
        public Builder addHeader(String key, String value) {
            this.headers.add(new MRGSPair<String, String>(key, value));
            return this;
        }

        public Builder get() {
            return method(Method.GET, null);
        }

        public Builder head() {
            return method(Method.HEAD, null);
        }

        /**
         * An empty but non-null body lets POST pass the body-required rule.
         */
        public Builder post() {
            return post(ApiUtils.EMPTY_REQUEST);
        }

        public Builder post(Body body) {
            return method(Method.POST, body);
        }

        public Builder delete() {
            return method(Method.DELETE, ApiUtils.EMPTY_REQUEST);
        }

        /**
         * GET and HEAD refuse a body, POST needs one, and DELETE may have either. For example
         * method(POST, null) throws IllegalArgumentException, while get() passes null and
         * succeeds.
         */
        public Builder method(Method method, @Nullable Body body) {
            if (method == null) throw new NullPointerException("method == null");
            if (method.toString().length() == 0) throw new IllegalArgumentException("method.length() == 0");
            if (body != null && !ApiUtils.permitsRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }

            if (body == null && ApiUtils.requiresRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }

            this.method = method;
            this.body = body;
            return this;
        }

        /**
         * null is accepted here but makes build throw IllegalStateException.
         */
        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            if (url == null) throw new IllegalStateException("url == null");
            if (mediaType == null) throw new IllegalStateException("MediaType == null");
            return new HttpRequest(this);
        }
    }
}
