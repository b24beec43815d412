package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

/**
 * A social network's sign-in, as the game calls it.
 */
public interface MRGSAuthentication {

    /**
     * The result reaches the callback's onSuccess or onError.
     */
    void login(MRGSLoginCallback callback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    /**
     * Told when the session ends without the game asking, e.g. when the network refuses a token.
     */
    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);

    /**
     * The current session's tokens, or null when there is none.
     */
    MRGSAuthInfo getAuthInfo();

    void getCurrentUser(UserCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    /**
     * The network that this sign-in belongs to.
     */
    MRGSAuthenticationNetwork getNetwork();

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }
}
