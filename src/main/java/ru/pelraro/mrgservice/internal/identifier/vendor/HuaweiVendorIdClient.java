/*
 * Supplies the Huawei Mobile Services ODID through IdClient, as a lazily created singleton that
 * caches the first successful result. Under double-checked locking, getInfo calls
 * fetchOdidBlocking. That method starts the asynchronous OpenDevice request, runs a polling
 * TaskRunner wrapped in a FutureTask on a single-thread executor, and waits at most 15 seconds for
 * the ID. TaskRunner checks the task every 500 ms until it completes and then returns its result
 * or throws its failure. The ID is wrapped in a HuaweiInfo with the limit-tracking flag always
 * false. getId and hasId read only the cache.
 */
package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiVendorIdClient implements IdClient {

    /**
     * Volatile so that getClient's double-checked locking publishes only fully constructed
     * clients.
     */
    private static volatile IdClient instance;

    @NonNull
    public static IdClient getClient() {
        // Checked once without a lock and again under the class lock, so only one client is ever
        // created even when first calls race.
        IdClient local = instance;
        if (local == null) {
            synchronized (HuaweiVendorIdClient.class) {
                local = instance;
                if (local == null) {
                    local = new HuaweiVendorIdClient();
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * A single worker thread per client runs the polling callables; getInfo fetches one at a time
     * because it holds the instance lock.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Remains null after a failed or timed-out fetch, so a later getInfo call tries again; once
     * set, it is returned without fetching.
     */
    @Nullable
    private volatile Info info = null;

    @VisibleForTesting
    HuaweiVendorIdClient() {
    }

    @Override
    @Nullable
    public String getId() {
        return info != null ? info.getId() : null;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info local = info;
        if (local == null) {
            synchronized (this) {
                local = info;
                if (local == null) {
                    // Blocks the caller for as long as 15 seconds while the monitor is held, so
                    // concurrent first callers wait for this fetch instead of issuing their own.
                    local = new HuaweiInfo(fetchOdidBlocking(context));
                    info = local;
                }
            }
        }
        return local;
    }

    @VisibleForTesting
    String fetchOdidBlocking(@NonNull Context context) throws Exception {
        // getOdid returns a pending Task immediately; the ODID arrives when the task completes.
        Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();
        // Wrapping the polling callable in a FutureTask gives this thread a timed get, so it never
        // waits on the task without limit.
        FutureTask<OdidResult> result = new FutureTask<>(new TaskRunner(task));
        executorService.submit(result);
        // get throws TimeoutException after 15 seconds without a result, or ExecutionException
        // wrapping TaskRunner's exception; getInfo propagates either and caches nothing.
        return result.get(15L, TimeUnit.SECONDS).getId();
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class TaskRunner implements Callable<OdidResult> {

        final Task<OdidResult> task;

        private TaskRunner(@NonNull Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {
            // Polling every 500 ms can add up to half a second of delay after completion; an
            // interrupt while sleeping ends the call with InterruptedException.
            while (!task.isComplete()) {
                Thread.sleep(500L);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            }
            // An unsuccessful task normally carries its exception; when it has none,
            // IllegalStateException is thrown so the failure still reaches get.
            Exception exception = task.getException();
            if (exception != null) {
                throw exception;
            }
            throw new IllegalStateException();
        }
    }

    private static final class HuaweiInfo implements Info {

        private final boolean isLimitAdTrackingEnabled;
        private final String vendorId;

        /**
         * Only the ODID string comes back from the fetch, so the limit-tracking flag is fixed at
         * false.
         */
        private HuaweiInfo(@NonNull String vendorId) {
            this.isLimitAdTrackingEnabled = false;
            this.vendorId = vendorId;
        }

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled() +
                    '}';
        }
    }

}
