/*
 * Produces one device identifier per install and caches it in memory. retrieveOpenUDID answers
 * from the cache when it is filled. Otherwise a single background thread tries, in order, the
 * stored value, the advertising ID, the vendor ID and a locally generated device ID. It returns
 * the result to the callback, on the main thread if the request came from there. It depends on
 * AdvertisingIdClientWrapper and VendorIdClientWrapper having run init, and on OpenUDIDStorage and
 * MRGS user defaults for persistence.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OpenUDID {

    private static final String TAG = "OpenUDID";

    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    /**
     * A single thread makes concurrent requests run one after another, so a request queued behind
     * one that found the ID sees the cached value at its first check.
     */
    private final ExecutorService executor;
    private final OpenUDIDStorage storage;

    /**
     * Volatile because the executor thread writes it while retrieveOpenUDID reads it from any
     * thread.
     */
    private volatile String openUDID;
    /**
     * Read by generateDeviceId; only "facebook-cloud" changes which generator runs.
     */
    private @Nullable String platform;

    private OpenUDID() {
        executor = Executors.newSingleThreadExecutor();
        storage = new OpenUDIDStorage();
    }

    @VisibleForTesting
    OpenUDID(@NonNull OpenUDIDStorage storage) {
        this.executor = Executors.newSingleThreadExecutor();
        this.storage = storage;
    }

    private static OpenUDID instance = null;

    @NonNull
    public static OpenUDID getInstance() {
        OpenUDID localInstance = instance;
        if (localInstance == null) {
            synchronized (OpenUDID.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new OpenUDID();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public void setPlatform(@Nullable String platform) {
        this.platform = platform;
    }

    @VisibleForTesting void setUDID(@Nullable String openUDID) {
        this.openUDID = openUDID;
    }

    @AnyThread
    public void retrieveOpenUDID(@NonNull final Context context,
                                 @NonNull final Consumer<String> callback) {
        // Fast path: the callback runs synchronously on the calling thread, before this method
        // returns.
        if (openUDID != null) {
            callback.accept(openUDID);
            return;
        }

        retrieveOpenUDIDInternal(context, callback);
    }

    private void retrieveOpenUDIDInternal(@NonNull final Context context,
                                          @NonNull final Consumer<String> callback
    ) {
        // Captured on the caller's thread, because inside the task the check would see the
        // executor thread.
        final boolean isUiThread = MRGSThreadUtil.isMainThread();

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again because an earlier queued task may have filled the cache after the
                // fast-path check.
                if(openUDID != null) {
                    delegateResult(callback, openUDID, isUiThread);
                    return;
                }

                // Both wrappers must have run init (the start does it), otherwise the storage and
                // the sources below would throw; callers get null and no value is cached.
                if(!AdvertisingIdClientWrapper.isInitialized()
                        || !VendorIdClientWrapper.isInitialized()) {
                    MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                    delegateResult(callback, null, isUiThread);
                    return;
                }

                {
                    String _openUDID = storage.getOpenUDID();

                    // A stored value equal to IdClient.INVALID_ID is ignored and the ID is worked
                    // out again.
                    if (_openUDID != null && !_openUDID.equals(IdClient.INVALID_ID)) {
                        openUDID = _openUDID;

                        MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);

                        delegateResult(callback, openUDID, isUiThread);
                        return;
                    }
                }

                {
                    String advertisingId = tryRetrieveInfo(context, AdvertisingIdClientWrapper.getClient(), 0);
                    if (MRGSStringUtils.isNotEmpty(advertisingId) && !advertisingId.equals(IdClient.INVALID_ID)) {
                        openUDID = advertisingId;
                        MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                        // Advertising and vendor IDs go into storage, but the generated ID below
                        // does not. It persists only through MRGS user defaults, so a later run
                        // tries the advertising and vendor sources again before reusing it.
                        storage.setOpenUDID(openUDID);
                    } else {
                        String vendorId = tryRetrieveInfo(context, VendorIdClientWrapper.getClient(), 0);
                        if (MRGSStringUtils.isNotEmpty(vendorId) && !vendorId.equals(IdClient.INVALID_ID)) {
                            openUDID = vendorId;
                            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                            storage.setOpenUDID(openUDID);
                        } else {
                            openUDID = generateDeviceId(context);
                            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
                        }
                    }

                    delegateResult(callback, openUDID, isUiThread);
                }
            }
        });
    }

    @Nullable
    @VisibleForTesting String tryRetrieveInfo(
            @NonNull final Context context,
            @NonNull final IdClient idClient,
            final int retryCount) {

        String logPrefix = idClient.getClass().getSimpleName() + " ";

        try {
            // A delegate of NoneIdClient yields a null ID here, which the caller treats like a
            // failure.
            return idClient.getInfo(context).getId();
        } catch (TimeoutException e) {
            // Only TimeoutException is retried. With MAX_TRIES of 3 this makes up to four
            // attempts, sleeping 3 s, 6 s and 9 s between them (18 s in total) on the executor
            // thread, which holds back queued requests meanwhile.
            if (retryCount < MAX_TRIES) {
                MRGSThreadUtil.sleepSilently(RETRY_DELAY * (retryCount + 1));
                return tryRetrieveInfo(context, idClient, retryCount + 1);
            } else {
                MRGSLog.error(logPrefix + "Couldn't retrieve id, because of timeout", e);
            }
        } catch (Exception e) {
            // Other exceptions, and a missing provider library, are logged and give null, so the
            // next source is tried.
            MRGSLog.error(logPrefix + "Couldn't retrieve id", e);
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(logPrefix + "didn't have dependencies", e);
        }

        return null;
    }

    private void delegateResult(
            @NonNull final Consumer<String> callback,
            @Nullable final String openUDID,
            boolean isUiThread
    ) {
        // Posts to the main thread when the request started there; otherwise calls back on the
        // executor thread.
        if (isUiThread) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.accept(openUDID);
                }
            });
        } else {
            callback.accept(openUDID);
        }
    }

    @NonNull
    public String generateDeviceId(@NonNull Context context) {
        // The facebook-cloud branch reads and writes a different user-defaults key, so it yields a
        // different generated ID than the default branch.
        if ("facebook-cloud".equals(platform)) {
            return generateDeviceIdFacebookCloud();
        } else {
            return generateDeviceIdDefault(context);
        }
    }

    @NonNull
    public String generateDeviceIdDefault(@NonNull Context context) {
        String openUdid = getUserDefaultOpenUdid();

        if (openUdid == null) {
            String androidId = getAndroidId(context);

            // Uses a random UUID when ANDROID_ID equals the listed constant or is shorter than 15
            // characters. A missing ANDROID_ID becomes "" in getAndroidId and so also lands here.
            if (androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
                openUdid = UUID.randomUUID().toString();
            } else {
                openUdid = androidId;
            }

            // Saved so that later calls and later runs return the same generated value.
            setUserDefaultOpenUdid(openUdid);
        }
        return openUdid;
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        String deviceId = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();

            MRGS.setUserDefaults(FACEBOOK_ID_KEY, deviceId);
        }
        return deviceId;
    }

    @NonNull
    public String generateDeviceIdOld(@NonNull Context context) {
        // Shares the openUDID cache and storage with retrieveOpenUDID, so once this sets a value,
        // retrieveOpenUDID's fast path returns it. The fresh value is the MD5 of ANDROID_ID
        // concatenated with Build.SERIAL.
        if (openUDID == null) {
            openUDID = storage.getOpenUDID();

            if (openUDID == null) {
                openUDID = MRGS.md5(getAndroidId(context) + Build.SERIAL);
                storage.setOpenUDID(openUDID);
            }
        }

        return openUDID;
    }

    //region Default OpenUDID

    // Do not change keys
    private static final String FACEBOOK_ID_KEY = "fbid";

    @Nullable
    private String getUserDefaultOpenUdid() {
        // The key names a persisted entry; reading another key would make existing installs
        // generate a new ID.
        return MRGS.getUserDefaults("OpenUdid", null);
    }

    private void setUserDefaultOpenUdid(@Nullable String openUDID) {
        MRGS.setUserDefaults("OpenUdid", openUDID);
    }

    @NonNull
    private String getAndroidId(@NonNull Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    //endregion
}
