package ru.pelraro.mrgservice.mygames.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.MyGamesLoginController;

/**
 * Opens the MyGames sign-in page in a Custom Tab and takes the page's redirect back (the
 * "mygms-" plus package name scheme, declared in the manifest). Coming back without the redirect
 * cancels the sign-in.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CustomTabMainActivity extends Activity implements WebViewInterface {

    public static final String EXTRA_PARAMS = "CustomTabMainActivity.EXTRA_PARAMS";

    /**
     * The Custom Tabs protocol's session extra; a null session opens a plain Custom Tab.
     */
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    private MyGamesLoginController controller;
    private boolean tabOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new MyGamesLoginController(this, getIntent().getBundleExtra(EXTRA_PARAMS));
        tabOpened = savedInstanceState != null;
        if (!tabOpened) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(controller.getUrl()));
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_SESSION, null);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            controller.shouldOverrideUrlLoading(intent.getData().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tabOpened && !isFinishing()) {
            controller.dismiss();
            finish();
        }
        tabOpened = true;
    }

    @Override
    public void dismiss() {
        finish();
    }
}
