/*
 * Passes each data-sharing call to a fixed list of SDK adapters in list order; the list holds one
 * adapter, FyberPrivacy.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the user's data-sharing choice to every external SDK the SDK knows of.
 */
public class PrivacyMediator {

    private final List<BasePrivacy> privacies;

    public PrivacyMediator(@NonNull Activity activity) {
        // Arrays.asList gives a fixed-size list, so another SDK must be added here.
        this.privacies = Arrays.<BasePrivacy>asList(new FyberPrivacy(activity));
    }

    public void preventShareData() {
        // An adapter that throws ends the loop, and later adapters are not told.
        for (BasePrivacy privacy : privacies) {
            privacy.preventShareData();
        }
    }

    public void allowShareData() {
        for (BasePrivacy privacy : privacies) {
            privacy.allowShareData();
        }
    }
}
