/*
 * Carries the outcome of the COPPA show flow to listeners on the main thread. Static senders pack
 * either a reason ordinal or an error into a Bundle and send it, and onReceiveResult unpacks it
 * and notifies each listener in list order. As a ResultReceiver it can be handed to the dialog,
 * which reports back through the same static senders.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;

/**
 * The class to handle result of showing the COPPA dialog
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ResultHandler extends ResultReceiver {
    private static final String KEY_RESULT = "result";
    private static final String KEY_ERROR = "error";

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(@NonNull final List<MRGSCOPPA.OnShowResultListener> listeners) {
        // The main-looper handler makes onReceiveResult, and so every listener call, run on the UI
        // thread no matter which thread sends.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    public static void sendResult(@Nullable final ResultReceiver receiver,
                                  @NonNull final MRGSCOPPAShowResult.Reason reason) {
        if (receiver != null) {
            final Bundle data = new Bundle();
            // The enum ordinal is sent instead of the enum itself, so onReceiveResult maps it back
            // through values(), and both sides rely on the same enum order.
            data.putInt(KEY_RESULT, reason.ordinal());
            receiver.send(Activity.RESULT_OK, data);
        }
    }

    public static void sendError(@Nullable final ResultReceiver receiver,
                                 @NonNull final MRGSError error) {
        if (receiver != null) {
            final Bundle data = new Bundle();
            data.putParcelable(KEY_ERROR, error);
            // This is sent with RESULT_CANCELED, but onReceiveResult ignores the code and tells
            // errors apart only by the presence of the error key.
            receiver.send(Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    protected void onReceiveResult(final int resultCode, @Nullable final Bundle data) {
        if (data == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }

        // The error key takes precedence, so a Bundle carrying both keys is reported as a failure.
        if (data.containsKey(KEY_ERROR)) {
            notifyError(data.getParcelable(KEY_ERROR));
        } else {
            // A Bundle without the result key is reported as UNKNOWN through this default ordinal.
            final int ordinal = data.getInt(KEY_RESULT, MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
            final MRGSCOPPAShowResult.Reason result = MRGSCOPPAShowResult.Reason.values()[ordinal];
            notifyResult(result);
        }
    }

    private void notifyError(@NonNull final MRGSError error) {
        Log.d("MRGSCOPPA", "NotifyError " + error);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(error);
        }
    }

    private void notifyResult(@NonNull final MRGSCOPPAShowResult.Reason reason) {
        Log.d("MRGSCOPPA", "NotifyResult " + reason.description);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            // Each listener gets its own result object, so no instance is shared between
            // listeners.
            final MRGSCOPPAShowResult result = new MRGSCOPPAShowResult(reason);
            listener.onShowFinished(result);
        }
    }
}
