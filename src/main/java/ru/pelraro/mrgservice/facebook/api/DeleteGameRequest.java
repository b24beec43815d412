/*
 * Deletes one Graph resource, named by resourceId, with an HTTP DELETE and reports only success or
 * failure, because the parsed response map is discarded. Both callbacks run directly from
 * GraphRequest's background runnable, with no UI-thread repost.
 */
package ru.pelraro.mrgservice.facebook.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeleteGameRequest extends GraphRequest {

    public DeleteGameRequest(@NonNull Token token, @NonNull String resourceId) {
        // resourceId becomes the single URL-encoded path segment after the API version.
        super(token, resourceId);
    }

    public void execute(@NonNull final MRGSSocial.GameRequestDeleteCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap result) {
                callback.onSuccess();
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.DELETE);
    }

}
