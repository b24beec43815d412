package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * What the SDK reads of the device: network, country, language, OpenUDID.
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
        // Uses the deprecated NetworkInfo calls, hence the suppression.
        ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is still connecting counts as offline and gives 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Mobile, Ethernet and every other type give 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * The ISO country code of the device locale, e.g. "US".
     */
    public String getCountry() {
        // "" when the locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * The two-letter language code of the device locale, e.g. "en".
     */
    public String getLanguage() {
        // "" when the locale has no language.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Gives the device's stable id to the callback, on the UI thread when called from it, once the
     * SDK has started: the id kept from before, else the advertising id, else the vendor id, else
     * one made from the device.
     */
    public void getOpenUDID(@NonNull final CallbackOpenUDID callback) {
        OpenUDID.getInstance().retrieveOpenUDID(MRGService.getAppContext(), new Consumer<String>() {
            @Override
            public void accept(String openUDID) {
                callback.result(openUDID);
            }
        });
    }

    /**
     * One method, so a lambda can serve as the callback.
     */
    public interface CallbackOpenUDID {
        void result(String openUDID);
    }
}
