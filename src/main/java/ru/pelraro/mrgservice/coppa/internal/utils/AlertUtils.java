package ru.pelraro.mrgservice.coppa.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Shows a message over the COPPA dialog.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AlertUtils {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AlertUtils() {
    }

    /**
     * A plain alert with an OK button; the presenter gives the title first, then the text.
     */
    public static void showAlert(@NonNull Activity activity, @NonNull String title, @NonNull String message) {
        // A finishing activity can no longer reliably host a window, so the alert is dropped
        // rather than shown over it.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
