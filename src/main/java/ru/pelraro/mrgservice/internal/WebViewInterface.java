package ru.pelraro.mrgservice.internal;

import androidx.annotation.RestrictTo;

/**
 * The view that shows a {@link WebViewController}'s page.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface WebViewInterface {

    /**
     * Closes the page.
     */
    void dismiss();
}
