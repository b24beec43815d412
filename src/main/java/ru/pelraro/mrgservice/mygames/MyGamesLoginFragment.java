/*
 * Hosts the MyGames sign-in page in a WebView and passes each navigation, load error, cancel and
 * state save to a MyGamesLoginController, which holds the sign-in state. The controller is built
 * in onCreate, before onCreateDialog uses it.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.internal.WebViewInterface;

/**
 * The MyGames sign-in page in a full-screen WebView dialog, for devices with no Custom Tabs
 * browser. Leaving the dialog cancels the sign-in.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {

    private MyGamesLoginController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes first, so a dialog recreated after a configuration change resumes from
        // what onSaveInstanceState stored rather than from the original arguments.
        controller = new MyGamesLoginController(this, savedInstanceState != null ? savedInstanceState : getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return controller.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error is reported first and then the dialog closes; dismiss() does not fire
                // onCancel, so on this path the controller gets no dismiss() call as well.
                controller.dismissWithError(description);
                dismiss();
            }
        });
        // This runs on every dialog creation, so a recreated dialog loads the controller's URL
        // again.
        webView.loadUrl(controller.getUrl());
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        controller.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        controller.saveStateToBundle(outState);
    }
}
