package ru.pelraro.mrgservice.facebook;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.social.MRGSSocial;

/**
 * Facebook sign-in and its social calls (Graph API), as {@link MRGSFacebook#getInstance()} gives
 * them.
 */
public interface Facebook extends MRGSAuthentication, MRGSSocial {

    /**
     * The app's Facebook settings: its app id and the permissions the login asks for.
     */
    @NonNull
    AppSettings getAppSettings();
}
