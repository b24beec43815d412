package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Opens a {@link WebViewController}'s page in a Custom Tab and takes the page's redirect back
 * (the activity's scheme, declared in the manifest with launchMode singleTask). Coming back
 * without the redirect cancels the page.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class CustomTabActivity extends Activity implements WebViewInterface {

    /**
     * The Custom Tabs protocol's session extra; a null session opens a plain Custom Tab.
     */
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    private WebViewController controller;
    private boolean tabOpened;

    /**
     * The controller of the page this activity was started for.
     */
    @NonNull
    protected abstract WebViewController createController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = createController();
        // A saved state means the tab was already opened before recreation, so it is not opened
        // again.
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
        // Only a redirect carries data; other new intents are ignored.
        if (intent.getData() != null) {
            controller.shouldOverrideUrlLoading(intent.getData().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back with the tab open and no redirect handled cancels the page; a handled
        // redirect has already finished the activity.
        if (tabOpened && !isFinishing()) {
            controller.dismiss();
            finish();
        }
        // The first resume, right after the tab is launched, only marks it opened.
        tabOpened = true;
    }

    @Override
    public void dismiss() {
        finish();
    }
}
