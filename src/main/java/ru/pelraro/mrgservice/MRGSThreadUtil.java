package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread or on the UI thread.
 */
public final class MRGSThreadUtil {

    /**
     * Makes threads as needed and reuses idle ones; the number of threads has no bound.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {
    }

    public static void invokeInBackground(@NonNull Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    /**
     * Runs at once when called on the UI thread, otherwise posts to it.
     */
    public static void invokeInUiThread(@NonNull Runnable runnable) {
        if (isMainThread()) {
            // Runs before this method returns, unlike a post.
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
