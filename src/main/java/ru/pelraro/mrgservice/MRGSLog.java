package ru.pelraro.mrgservice;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * The SDK's log, under one tag.
 */
public final class MRGSLog {

    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void v(String message) {
        // String.valueOf logs a null message as "null" instead of passing null to Log.
        Log.v(TAG, String.valueOf(message));
    }

    /**
     * A verbose line marked as the SDK's own, so it stands out among the game's lines.
     */
    public static void vp(String message) {
        Log.v(TAG, "[MRGS] " + message);
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void error(@NonNull Throwable throwable) {
        // A throwable without a message logs "null", still with its stack trace.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        // Calling this through another helper moves the caller to a deeper index.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method, 2 its caller.
        if (trace.length > 2) {
            StackTraceElement caller = trace[2];
            Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }
}
