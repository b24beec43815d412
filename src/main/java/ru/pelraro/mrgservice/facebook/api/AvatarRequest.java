/*
 * Downloads a profile picture as a Bitmap and reports it through an MRGSAvatarCallback. The
 * constructors fix the image URL once with Utility.getAvatarUrl. execute then runs executeRequest
 * inside MRGSThreadUtil.invokeInBackground, which checks reachability, GETs the URL into an
 * in-memory stream and decodes the bytes. Unlike the GraphRequest subclasses, it builds its own
 * MRGSRestClient and adds no access token. It also calls the callback straight from the background
 * runnable, with no repost to the UI thread.
 */
package ru.pelraro.mrgservice.facebook.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.internal.api.ApiUtils;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.utils.MRGSPair;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AvatarRequest {
    /**
     * Full avatar URL, set at construction; each execute reuses it, and getAvatarUrl returns it
     * without a network call.
     */
    private final String path;

    public AvatarRequest(@NonNull String facebookId, boolean isGameId) {
        this.path = Utility.getAvatarUrl(facebookId, isGameId);
    }

    public AvatarRequest(@NonNull String facebookId, int width, int height, boolean isGameId) {
        this.path = Utility.getAvatarUrl(facebookId, width, height, isGameId);
    }

    public String getAvatarUrl() {
        return path;
    }

    public void execute(@NonNull final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<Bitmap, MRGSError> response = AvatarRequest.this.executeRequest();

                // An error takes precedence over a bitmap, so a pair carrying both is reported as
                // a failure.
                if (response.second != null) {
                    callback.onError(response.second);
                } else if (response.first != null) {
                    callback.onSuccess(response.first);
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        Bitmap bitmap;

        // A reachability of zero or less returns ERROR_NO_CONNECTION before any client is created.
        if (MRGSDevice.instance().getReachability() <= 0) {
            return new MRGSPair<Bitmap, MRGSError>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            MRGSRestClient restClient = createRequest();
            // The client writes the response body into this stream, and these bytes are what gets
            // decoded below.
            restClient.setOutputStream(outputStream);
            restClient.Execute(MRGSRestClient.RequestMethod.GET);

            if (restClient.getResponseCode() == ApiUtils.HTTP_OK) {
                byte[] streamBytes = outputStream.toByteArray();
                // decodeByteArray returns null for bytes that are not a supported image, even with
                // HTTP 200, and the null check turns that into a -1 error.
                bitmap = BitmapFactory.decodeByteArray(streamBytes, 0, streamBytes.length);
                if (bitmap != null) {
                    return new MRGSPair<>(bitmap, null);
                } else {
                    return new MRGSPair<>(null, new MRGSError(-1, "Can not decode bitmap"));
                }
            } else {
                return new MRGSPair<>(null, new MRGSError(restClient.getResponseCode(), restClient.getErrorMessage()));
            }
        } catch (Throwable e) {
            return new MRGSPair<>(null, new MRGSError(-1, e.getMessage()));
        }
    }

    @NonNull
    private MRGSRestClient createRequest() {
        MRGSRestClient restClient = new MRGSRestClient(path);
        restClient.setConnectionTimeout(5000);
        restClient.setSocketTimeout(5000);

        return restClient;
    }
}
