package ru.pelraro.mrgservice.mygames.ui;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.internal.CustomTabActivity;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.mygames.MyGamesLoginController;

/**
 * Opens the MyGames sign-in page in a Custom Tab and takes the page's redirect back (the
 * "mygms-" plus package name scheme, declared in the manifest).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CustomTabMainActivity extends CustomTabActivity {

    /**
     * Intent extra holding the controller's parameters bundle, set by whoever starts this
     * activity.
     */
    public static final String EXTRA_PARAMS = "CustomTabMainActivity.EXTRA_PARAMS";

    @NonNull
    @Override
    protected WebViewController createController() {
        // The same controller as the WebView dialog, so both paths share the redirect handling.
        return new MyGamesLoginController(this, getIntent().getBundleExtra(EXTRA_PARAMS));
    }
}
