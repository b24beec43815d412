/*
 * HTTP methods whose toString feeds HttpURLConnection.setRequestMethod and the ApiUtils body
 * rules; ApiUtils stores them by ordinal, so order must stay fixed. CallServerInterceptor rejects
 * HEAD.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum Method {
    GET {
        @NonNull
        @Override
        public String toString() {
            return "GET";
        }
    },
    POST {
        @NonNull
        @Override
        public String toString() {
            return "POST";
        }
    },
    DELETE {
        @NonNull
        @Override
        public String toString() {
            return "DELETE";
        }
    },
    HEAD {
        @NonNull
        @Override
        public String toString() {
            return "HEAD";
        }
    }
}
