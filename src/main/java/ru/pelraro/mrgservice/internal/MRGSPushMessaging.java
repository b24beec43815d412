package ru.pelraro.mrgservice.internal;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.facebook.FacebookPushMessaging;
import ru.pelraro.mrgservice.internal.google.GooglePushMessaging;
import ru.pelraro.mrgservice.internal.huawei.HuaweiPushMessaging;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * The push platform that the "billing" option picks (Huawei for "huawei", Facebook Cloud for
 * "facebook-cloud", else Google), and its push token for the caller.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSPushMessaging implements PushMessaging {

    private static final String TAG = "MRGSPushMessaging";

    /**
     * One thread for every platform call: a token is asked only once the set-up, which may block
     * (Facebook Cloud sign-in, Huawei's token), has ended.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Google until init picks otherwise from the options.
     */
    private static volatile MRGSPushMessaging instance = new MRGSPushMessaging(new GooglePushMessaging());

    @NonNull
    private final PushMessaging platform;

    private MRGSPushMessaging(@NonNull PushMessaging platform) {
        this.platform = platform;
    }

    public static void init(@Nullable Bundle options) {
        // Null options or a missing "billing" option pick Google.
        String billing = options != null ? options.getString("billing") : null;
        if ("huawei".equals(billing)) {
            instance = new MRGSPushMessaging(new HuaweiPushMessaging());
        } else if ("facebook-cloud".equals(billing)) {
            instance = new MRGSPushMessaging(new FacebookPushMessaging());
        } else {
            instance = new MRGSPushMessaging(new GooglePushMessaging());
        }
    }

    @NonNull
    public static MRGSPushMessaging getInstance() {
        return instance;
    }

    @Override
    public void initialize(@NonNull Context context) {
        // Runs on the worker, so getToken calls queued after it wait for it to end.
        WORKER.execute(() -> platform.initialize(context));
    }

    /**
     * Gives the token on the platform's thread (Google's on the UI thread), null on failure.
     */
    @Override
    public void getToken(@NonNull Consumer<String> callback) {
        WORKER.execute(() -> {
            try {
                platform.getToken(callback);
            } catch (RuntimeException e) {
                MRGSLog.error(TAG + " getToken failed", e);
                callback.accept(null);
            }
        });
    }
}
