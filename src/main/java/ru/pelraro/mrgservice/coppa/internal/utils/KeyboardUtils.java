/*
 * Hides the soft keyboard of a dialog's window by asking the input method manager to close
 * whatever keyboard is bound to that window's token.
 */
package ru.pelraro.mrgservice.coppa.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Hides the soft keyboard that the dialog's focused view (the page's input) opened.
     */
    public static void hideKeyboard(@Nullable Dialog dialog) {
        // A null dialog, or a dialog that has no window, leaves nothing to hide, so the method
        // returns quietly.
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window == null) {
            return;
        }
        // Only the window token matters here, and the decor view shares it, so it stands in when
        // no view holds focus.
        View view = window.getCurrentFocus() != null ? window.getCurrentFocus() : window.getDecorView();
        InputMethodManager manager = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
