package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * What the SDK reads of the device: network, country, language.
 */
public final class MRGSDevice {

    private static final MRGSDevice INSTANCE = new MRGSDevice();

    private MRGSDevice() {
    }

    @NonNull
    public static MRGSDevice instance() {
        return INSTANCE;
    }

    /**
     * 0 when offline, 1 on Wi-Fi, 2 on any other network.
     */
    @SuppressWarnings("deprecation")
    public int getReachability() {
        ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * The ISO country code of the device locale, e.g. "US".
     */
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The two-letter language code of the device locale, e.g. "en".
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
