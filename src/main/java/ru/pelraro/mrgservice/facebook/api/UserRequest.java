/*
 * Fetches one Graph user object, by default "me", and converts it to an MRGSUser with
 * Utility.parseUserInfo using the token's game-login flag. The HTTP call runs in GraphRequest's
 * background runnable. Both the user and any error are reposted with
 * MRGSThreadUtil.invokeInUiThread before they reach the UserRequestCallback.
 */
package ru.pelraro.mrgservice.facebook.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.internal.Utility;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UserRequest extends GraphRequest {

    public UserRequest(@NonNull Token token) {
        this(token, "me");
    }

    /**
     * path becomes one URL-encoded segment after the API version, such as a user id.
     */
    public UserRequest(@NonNull Token token, @NonNull String path) {
        super(token, path);
    }

    public void execute(@NonNull final UserRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap result) {
                // Converted before the repost, so the UI-thread runnable only captures the
                // finished MRGSUser.
                final MRGSUser user = Utility.parseUserInfo(result, token.isGameLogin());

                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(user);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    public interface UserRequestCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

}
