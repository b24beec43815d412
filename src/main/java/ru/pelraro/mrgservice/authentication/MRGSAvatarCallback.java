/*
 * Receives a user's avatar bitmap, or the error if loading failed.
 */
package ru.pelraro.mrgservice.authentication;

import android.graphics.Bitmap;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSAvatarCallback {
    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}
