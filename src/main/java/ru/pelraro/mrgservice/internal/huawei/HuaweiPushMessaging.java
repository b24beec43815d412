/*
 * Fetches an HMS push token through the PushMessaging interface. initialize stores the context and
 * turns on automatic push initialization. getToken must come after it, since it reads that stored
 * context, fetches the token synchronously and hands it to the consumer on the calling thread
 * before returning.
 */
package ru.pelraro.mrgservice.internal.huawei;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.PushMessaging;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HuaweiPushMessaging implements PushMessaging {

    private static final String TAG = "HuaweiPushMessaging";

    @NonNull
    private Context context;

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();

        // Kept for getToken, whose signature carries no context.
        this.context = context;

        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }

    @Override
    public void getToken(@NonNull Consumer<String> consumer) {
        MRGSLog.function();

        String pushToken = HmsInstanceId.getInstance(context).getToken();

        MRGSLog.vp(TAG + " getToken(), " + pushToken);
        consumer.accept(pushToken);

    }
}
