package ru.pelraro.mrgservice.internal;

import android.os.Bundle;

import androidx.annotation.RestrictTo;

/**
 * The logic behind a sign-in page shown in a WebView or a Custom Tab.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface WebViewController {

    /**
     * @return true when the URL ends the page (the controller took it), false to load it
     */
    boolean shouldOverrideUrlLoading(String url);

    /**
     * The page to open.
     */
    String getUrl();

    /**
     * The user left the page.
     */
    void dismiss();

    /**
     * Writes what the controller needs to be rebuilt. MyGamesLoginFragment hands this bundle back
     * to the controller's constructor after recreation.
     */
    void saveStateToBundle(Bundle params);
}
