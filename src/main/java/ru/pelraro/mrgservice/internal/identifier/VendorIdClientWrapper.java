/*
 * Holds the one vendor-ID source for the process and picks its delegate from the "billing" entry
 * of the start options. "google" and "huawei" select the matching vendor client; any other value,
 * and options failing checkOptions, select NoneIdClient. getClient returns the single wrapper, and
 * init sets the delegate and starts a background getInfo call. getId, hasId and getInfo forward to
 * the delegate, and isInitialized reports whether a delegate has been set.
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
import ru.pelraro.mrgservice.internal.identifier.vendor.GoogleVendorIdClient;
import ru.pelraro.mrgservice.internal.identifier.vendor.HuaweiVendorIdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class VendorIdClientWrapper implements IdClient {

    private static final String TAG = "VendorIdClientWrapper";

    private static VendorIdClientWrapper instance;

    /**
     * По умолчанию значение равно {@code null}
     */
    @Nullable
    private IdClient vendorIdClient;

    @VisibleForTesting
    VendorIdClientWrapper() {}

    /**
     * Test constructor. isInitialized and init always act on the getClient singleton, so a wrapper
     * built here is untouched by them.
     */
    @VisibleForTesting
    VendorIdClientWrapper(@NonNull IdClient vendorIdClient) {
        this.vendorIdClient = vendorIdClient;
    }

    @NonNull
    public static IdClient getClient() {
        VendorIdClientWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (VendorIdClientWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new VendorIdClientWrapper();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public static boolean isInitialized() {
        // подразумевается, что после прохода инициализации (успешного или нет)
        // поле 'vendorIdClient' будет не равно {@code null}.
        // В противном случае значение поля будет {@code null}
        return ((VendorIdClientWrapper) getClient()).vendorIdClient != null;
    }

    public static void init(@Nullable Bundle options) {
        MRGSLog.function();

        VendorIdClientWrapper wrapper = (VendorIdClientWrapper) getClient();
        // Each init call replaces the delegate, so the last options win. Failed checks give
        // NoneIdClient rather than null, so isInitialized still turns true and OpenUDID can
        // proceed.
        wrapper.vendorIdClient = checkOptions(options)
                ? createInstance((String) options.get("billing"))
                : new NoneIdClient();
        // Started after the delegate is assigned, so the background call reaches the new client.
        wrapper.update();
    }

    /**
     * Passes when options is non-null, non-empty and has a "billing" key. A key mapped to null
     * also passes, and createInstance(null) then returns NoneIdClient.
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
        // Case-sensitive: "Google", for example, selects NoneIdClient. Unlike the advertising
        // wrapper, unknown values never reach a Google client here.
        if ("google".equals(billingType)) {
            return GoogleVendorIdClient.getClient();
        }
        if ("huawei".equals(billingType)) {
            return HuaweiVendorIdClient.getClient();
        }
        return new NoneIdClient();
    }

    @Nullable
    @Override
    public String getId() {
        // Null until init has set a delegate.
        return vendorIdClient != null ? vendorIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    /**
     * Forwards without a null check, so it relies on init or the test constructor having set the
     * delegate. The delegate's exceptions reach the caller unchanged, and OpenUDID turns them into
     * a null ID.
     */
    @Override
    public Info getInfo(@NonNull Context applicationContext) throws Exception, NoClassDefFoundError {
        //noinspection ConstantConditions
        return vendorIdClient.getInfo(applicationContext);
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
