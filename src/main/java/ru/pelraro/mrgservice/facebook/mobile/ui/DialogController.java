package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;

/**
 * A Facebook dialog in a Custom Tab: it ends at the redirect to the app's address, whose
 * parameters give the dialog's result, handed to the caller on the UI thread.
 */
abstract class DialogController implements WebViewController {

    private static final String RECEIVER_KEY = "RESULT_RECEIVER_KEY";
    private static final String ERROR_KEY = "ERROR_KEY";

    final Bundle params;
    private final WebViewInterface view;
    private final ResultReceiver receiver;

    DialogController(@NonNull WebViewInterface view, @NonNull Bundle params) {
        this.view = view;
        this.params = params;
        // The receiver travels inside the params, so the same caller is reached after the activity
        // is recreated.
        this.receiver = params.getParcelable(RECEIVER_KEY);
    }

    /**
     * Opens the dialog's activity with the dialog's parameters.
     */
    static void start(@NonNull Activity activity, @NonNull Bundle params, @NonNull Receiver receiver) {
        params.putParcelable(RECEIVER_KEY, receiver);
        FacebookCustomTabActivity.start(activity, params);
    }

    /**
     * Where the dialogs send the browser back: "fbconnect://cct." plus the app's package.
     */
    @NonNull
    static String redirectUri() {
        return "fbconnect://cct." + MRGService.getAppContext().getPackageName();
    }

    /**
     * The result for the receiver from the redirect's parameters, or {@link #error}.
     */
    @NonNull
    abstract Bundle parseResult(@NonNull Bundle values);

    @NonNull
    static Bundle error(int code, String message) {
        Bundle result = new Bundle();
        // The presence of ERROR_KEY is what marks a result as failed for the receiver.
        result.putParcelable(ERROR_KEY, new MRGSError(code, message));
        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Any other URL is not the dialog's end and is left alone.
        if (!url.startsWith(redirectUri())) {
            return false;
        }
        receiver.send(0, parseResult(Utility.parseResponseUri(url)));
        // The result is sent before dismissing, and this dismiss finishes the activity, so its
        // onResume sends no cancel.
        view.dismiss();
        return true;
    }

    @Override
    public void dismiss() {
        // Sent when the user comes back without the redirect.
        receiver.send(0, error(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled the dialog"));
    }

    @Override
    public void saveStateToBundle(Bundle params) {
        // Includes the receiver, so a recreated controller can still answer the caller.
        params.putAll(this.params);
    }

    abstract static class Receiver extends ResultReceiver {
        Receiver() {
            // The main looper makes onSuccess and onError run on the UI thread.
            super(new Handler(Looper.getMainLooper()));
        }

        abstract void onSuccess(@NonNull Bundle result);

        abstract void onError(@NonNull MRGSError error);

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            MRGSError error = resultData.getParcelable(ERROR_KEY);
            if (error != null) {
                onError(error);
            } else {
                onSuccess(resultData);
            }
        }
    }
}
