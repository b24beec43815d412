/*
 * Holds the one advertising-ID source for the process and picks its delegate from the "billing"
 * entry of the start options. "huawei" selects the Huawei client; "facebook-cloud", or options
 * failing checkOptions, select NoneIdClient; any other value selects the Google client. Callers
 * reach the wrapper through getClient and run init to set the delegate and warm it up in the
 * background. After that they use getId, hasId and getInfo, which forward to the delegate.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.advertising.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.advertising.HuaweiAdvertisingIdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AdvertisingIdClientWrapper implements IdClient {

    private static final String TAG = "AdvertisingIdClientWrapper";

    /**
     * Volatile so that the double-checked locking in getClient hands other threads a fully
     * constructed wrapper.
     */
    private static volatile AdvertisingIdClientWrapper instance;

    /**
     * По умолчанию значение равно {@code null}
     */
    @Nullable
    private volatile IdClient advertisingIdClient;

    @VisibleForTesting
    AdvertisingIdClientWrapper() {}

    /**
     * Test constructor. isInitialized and init always act on the getClient singleton, so a wrapper
     * built here is untouched by them.
     */
    @VisibleForTesting
    AdvertisingIdClientWrapper(@NonNull IdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    @NonNull
    public static IdClient getClient() {
        AdvertisingIdClientWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new AdvertisingIdClientWrapper();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public static boolean isInitialized() {
        // подразумевается, что после прохода инициализации (успешного или нет)
        // поле 'advertisingIdClient' будет не равно {@code null}.
        // В противном случае значение поля будет {@code null}
        return ((AdvertisingIdClientWrapper) getClient()).advertisingIdClient != null;
    }

    public static void init(@Nullable Bundle options) {
        MRGSLog.function();

        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) getClient();
        // Each init call replaces the delegate, so the last options win. Failed checks give
        // NoneIdClient instead of null, which lets isInitialized turn true so OpenUDID moves on to
        // its other sources.
        wrapper.advertisingIdClient = checkOptions(options)
                ? createInstance((String) options.get("billing"))
                : new NoneIdClient();
        // Started after the delegate is assigned, so the background getInfo call reaches the new
        // client.
        wrapper.update();
    }

    /**
     * Passes when options is non-null, non-empty and has a "billing" key. A key mapped to null
     * also passes; createInstance(null) then matches neither literal and returns the Google
     * client.
     */
    private static boolean checkOptions(@Nullable Bundle options) {
        if (options == null) {
            MRGSLog.error(TAG + " cannot init, cause options is null");
            return false;
        }

        if (options.isEmpty()) {
            MRGSLog.error(TAG + " cannot init, cause options is empty");
            return false;
        }

        //обязательный параметр, т.к. от его значения будет зависеть, какой используется клиент
        if (!options.containsKey("billing")) {
            MRGSLog.error(TAG + " cannot init, cause billing type not found");
            return false;
        }

        return true;
    }

    @NonNull
    private static IdClient createInstance(@NonNull String billingType) {
        // Case-sensitive match: "Huawei", for example, falls through to the Google client.
        if ("huawei".equals(billingType)) {
            return HuaweiAdvertisingIdClient.getClient();
        }
        if ("facebook-cloud".equals(billingType)) {
            // для facebook-cloud рекламный ID не запрашивается
            return new NoneIdClient();
        }
        return GoogleAdvertisingIdClient.getClient();
    }

    @Nullable
    @Override
    public String getId() {
        // Null until init has set a delegate.
        return advertisingIdClient != null ? advertisingIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    /**
     * Forwards without a null check, so it relies on init or the test constructor having set the
     * delegate. The delegate's exceptions reach the caller unchanged.
     */
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        //noinspection ConstantConditions
        return advertisingIdClient.getInfo(context);
    }

    /**
     * Запрашивает данные клиента в фоновом потоке, ошибки только логируются.
     */
    private void update() {
        // Catching Throwable stops a NoClassDefFoundError from a missing provider library from
        // escaping on the background thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    getInfo(MRGService.getAppContext());
                } catch (Throwable e) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + e.getMessage());
                }
            }
        });
    }
}
