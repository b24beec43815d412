package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * A call to the mrgservice remote server.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Call {
    /**
     * Returns the request this call was created for.
     */
    HttpRequest request();

    HttpResponse execute() throws IOException;

    interface Factory {
        Call newCall(HttpRequest request);
    }
}
