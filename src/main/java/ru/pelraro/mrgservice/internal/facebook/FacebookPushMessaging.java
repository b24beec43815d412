/*
 * Initializes the Facebook cloud-gaming login handler, retrying with longer timeouts, and reports
 * the current Facebook user id as the push token. initialize stops as soon as the app reports
 * running in the cloud or the tries run out.
 */
package ru.pelraro.mrgservice.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.PushMessaging;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookPushMessaging implements PushMessaging {
    private static final String TAG = "FacebookPushMessaging";
    private static final int MAX_TRIES = 3;
    private static final int DEFAULT_TIMEOUT_IN_SEC = 60;
    /**
     * Persists across calls and is reset to 0 only after the last failed try; synchronized on
     * initialize keeps two concurrent calls from sharing it mid-loop.
     */
    private int currentTry = 0;

    @Override
    public synchronized void initialize(@NonNull Context context) {
        MRGSLog.function();

        // Each failed attempt retries with a longer timeout
        while (!CloudGameLoginHandler.isRunningInCloud() && currentTry < MAX_TRIES) {
            try {
                // For tries 0, 1 and 2 the timeout is 60, 120 and 180 seconds.
                CloudGameLoginHandler.init(context, DEFAULT_TIMEOUT_IN_SEC + currentTry * DEFAULT_TIMEOUT_IN_SEC);
                // After an init that does not throw, the loop re-checks isRunningInCloud rather
                // than exiting directly.
                continue;
            } catch (FacebookException exception) {
                currentTry++;
                if (currentTry < MAX_TRIES) {
                    continue;
                }
                MRGSLog.d(TAG + " initialize failed: " + exception);
                // The reset makes the next initialize call start again at the 60-second timeout.
                currentTry = 0;
            }
            break;
        }
    }

    @Override
    public void getToken(@NonNull Consumer<String> callback) {
        MRGSLog.function();
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null && !token.isExpired()) {
                // The callback receives the user id, not the token string. Null is passed when
                // there is no token, when it has expired, or when an exception is thrown.
                callback.accept(token.getUserId());
            } else {
                MRGSLog.vp(TAG + " getToken(), failed: token is null or expired");
                callback.accept(null);
            }
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " getToken(), failed: " + e);
            callback.accept(null);
        }
    }
}
