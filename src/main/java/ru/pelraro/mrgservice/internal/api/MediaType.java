/*
 * HTTP content types; each constant's toString is the value CallServerInterceptor sends as
 * Content-Type. ApiUtils stores constants by ordinal, so their order must stay fixed.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MediaType {
    TEXT_PLAIN {
        @NonNull
        @Override
        public String toString() {
            return "text/plain";
        }
    },
    APPLICATION_FORM {
        @NonNull
        @Override
        public String toString() {
            return "application/x-www-form-urlencoded";
        }
    },
    MULTIPART_FORM {
        @NonNull
        @Override
        public String toString() {
            // Already carries a charset; CallServerInterceptor appends the boundary after it.
            return "multipart/form-data; charset=utf-8";
        }
    },
    APPLICATION_JSON {
        @NonNull
        @Override
        public String toString() {
            return "application/json";
        }
    }
}
