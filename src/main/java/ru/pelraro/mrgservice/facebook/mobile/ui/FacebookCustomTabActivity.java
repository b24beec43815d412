package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.internal.CustomTabActivity;
import ru.pelraro.mrgservice.internal.WebViewController;

/**
 * Opens a Facebook dialog (login or game request) in a Custom Tab and takes the dialog's redirect
 * back ("fbconnect://cct." plus the app's package, declared in the manifest).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookCustomTabActivity extends CustomTabActivity {

    private static final String EXTRA_PARAMS = "FacebookCustomTabActivity.EXTRA_PARAMS";
    static final String GAME_REQUEST_KEY = "GAME_REQUEST";

    static void start(@NonNull Activity activity, @NonNull Bundle params) {
        Intent intent = new Intent(activity, FacebookCustomTabActivity.class);
        intent.putExtra(EXTRA_PARAMS, params);
        activity.startActivity(intent);
    }

    @NonNull
    @Override
    protected WebViewController createController() {
        Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
        // A missing or false GAME_REQUEST_KEY means a login dialog.
        return params.getBoolean(GAME_REQUEST_KEY) ? new GameRequestController(this, params) : new LoginController(this, params);
    }
}
