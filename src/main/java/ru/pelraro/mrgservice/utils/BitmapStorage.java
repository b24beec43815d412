/*
 * Saves the current user's avatar as a PNG file and reports the file's absolute path.
 * saveAvatarToFile asks the authentication object for the current user, then for that user's
 * avatar at the given width and height. It passes the bitmap to a background task that encodes and
 * writes it. An error from either lookup goes straight to the callback. The file name is fixed as
 * avatar.png in the auth directory, so each save overwrites the previous one.
 */
package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;

public class BitmapStorage {
    public interface BitmapStorageCallback {
        void onSuccess(final String path);

        void onError(final MRGSError e);
    }

    /**
     * Public entry point; width and height pass through unchanged to getUserAvatar once the user
     * is known.
     */
    public void saveAvatarToFile(@NonNull final MRGSAuthentication authentication,
                                 @NonNull final BitmapStorageCallback callback,
                                 final int width, final int height) {
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                BitmapStorage.this.saveAvatarToFile(authentication, user, callback, width, height);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    private void saveAvatarToFile(MRGSAuthentication authentication, MRGSUser currentUser,
                                  final BitmapStorageCallback callback, final int width, final int height) {
        authentication.getUserAvatar(currentUser, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                saveBitmapToFileAsync(bitmap, callback);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, width, height);
    }

    /**
     * Runs on a background thread through MRGSThreadUtil, and both callback methods are then
     * called from that thread, not from the caller's.
     */
    private void saveBitmapToFileAsync(final Bitmap bitmap, final BitmapStorageCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                File authDir = new File(MRGSFileManager.getAuthPath());
                final File avatarFile = new File(authDir, "avatar.png");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    // PNG is lossless, so Android ignores the quality argument 0. The whole image
                    // is encoded into memory before the file is opened, so the file is touched
                    // only once the bytes are ready.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] byteArray = stream.toByteArray();

                    try (FileOutputStream outputStream = new FileOutputStream(avatarFile)) {
                        outputStream.write(byteArray);
                        outputStream.flush();
                    }
                    // Reached only after the write and flush finish and try-with-resources has
                    // closed the stream.
                    callback.onSuccess(avatarFile.getAbsolutePath());
                } catch (IOException io) {
                    // Only an IOException is turned into an error callback. The stream is closed
                    // whether the write succeeds or throws.
                    callback.onError(new MRGSError(55, io.getMessage()));
                }
            }
        });
    }
}
