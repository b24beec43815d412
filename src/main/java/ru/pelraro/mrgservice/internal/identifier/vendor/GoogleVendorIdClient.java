/*
 * Supplies the Google Play services app set ID through IdClient, as a lazily created singleton
 * that caches the first successful result. getInfo uses double-checked locking to call
 * fetchAppSetIdBlocking. That method starts the asynchronous AppSet request, runs a polling
 * TaskRunner wrapped in a FutureTask on a single-thread executor, and waits up to 15 seconds for
 * the ID. TaskRunner checks the task every 500 ms until it completes, then returns its result or
 * throws its failure. The ID is stored in a GoogleInfo whose limit-tracking flag is always false.
 * getId and hasId read only that cache.
 */
package ru.pelraro.mrgservice.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.IdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleVendorIdClient implements IdClient {

    /**
     * Volatile so the double-checked locking in getClient never hands out a partly constructed
     * client.
     */
    private static volatile IdClient instance;

    @NonNull
    public static IdClient getClient() {
        // Lock-free read first; the recheck under the class lock makes sure racing first callers
        // share one instance.
        IdClient local = instance;
        if (local == null) {
            synchronized (GoogleVendorIdClient.class) {
                local = instance;
                if (local == null) {
                    local = new GoogleVendorIdClient();
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * One worker thread per client runs the polling callables; fetches started through getInfo are
     * serialized by the instance lock, so they do not overlap.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Null until a fetch succeeds; a failure or a timeout leaves it null, so the next getInfo
     * fetches again.
     */
    @Nullable
    private volatile Info info = null;

    @VisibleForTesting
    GoogleVendorIdClient() {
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
                    // The caller is blocked for up to 15 seconds while holding the monitor, so
                    // other first callers wait for this fetch rather than starting their own.
                    local = new GoogleInfo(fetchAppSetIdBlocking(context));
                    info = local;
                }
            }
        }
        return local;
    }

    @VisibleForTesting
    String fetchAppSetIdBlocking(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // The request returns at once with a pending Task; its result arrives later.
        Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
        // A FutureTask around the polling callable lets this thread wait with a timeout through
        // get instead of blocking on the task without limit.
        FutureTask<AppSetIdInfo> result = new FutureTask<>(new TaskRunner(task));
        executorService.submit(result);
        // get throws TimeoutException if there is no result within 15 seconds, or
        // ExecutionException wrapping what TaskRunner threw; getInfo passes either on and caches
        // nothing.
        return result.get(15L, TimeUnit.SECONDS).getId();
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class TaskRunner implements Callable<AppSetIdInfo> {

        final Task<AppSetIdInfo> task;

        private TaskRunner(@NonNull Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public AppSetIdInfo call() throws Exception {
            // Checking every 500 ms means a completed result can be noticed up to half a second
            // late; an interrupt during sleep ends the loop with InterruptedException.
            while (!task.isComplete()) {
                Thread.sleep(500L);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            }
            // A task that completed without success normally records an exception; if none is
            // recorded, IllegalStateException is thrown so the failure still reaches get.
            Exception exception = task.getException();
            if (exception != null) {
                throw exception;
            }
            throw new IllegalStateException();
        }
    }

    private static final class GoogleInfo implements Info {

        private final boolean isLimitAdTrackingEnabled;
        private final String vendorId;

        /**
         * Only the ID string is available from the fetch, so the limit-tracking flag is fixed at
         * false.
         */
        private GoogleInfo(@NonNull String vendorId) {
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
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled() +
                    '}';
        }
    }

}
