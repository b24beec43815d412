/*
 * Fetches a Firebase Cloud Messaging push token through the library's PushMessaging interface.
 * initialize sets up the default FirebaseApp from the given context, and getToken then asks
 * FirebaseMessaging for the token asynchronously. initialize has to run first, because
 * FirebaseMessaging.getInstance needs an initialized default app.
 */
package ru.pelraro.mrgservice.internal.google;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.PushMessaging;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GooglePushMessaging implements PushMessaging {

    private static final String TAG = "GooglePushMessaging";

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();

        FirebaseApp.initializeApp(context);
    }

    @Override
    public void getToken(@NonNull final Consumer<String> callback) {
        MRGSLog.function();

        // The callback runs once, from the task's completion listener, after getToken has
        // returned. A listener added without an executor runs on the main thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure the cause is only logged and the callback gets null, so callers must
                // treat null as "no token".
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();
                    MRGSLog.d(TAG + " getToken() failed, cause: " + exception);
                    callback.accept(null);
                    return;
                }

                String pushToken = task.getResult();
                MRGSLog.vp(TAG + " getToken(), " + pushToken);
                callback.accept(pushToken);
            }
        });
    }
}
