/*
 * Keeps one login session with the account service: login hands off to MyGamesLoginController, and
 * the token and user that come back are held in memory and also saved through AuthInfoStorage and
 * UserStorage. On creation the stored token and user are reloaded, and the token is either
 * refreshed at once (if expired) or a refresh is scheduled on a main-thread Handler. Every
 * setToken reschedules the next refresh for 90% of the token's remaining lifetime. A failed
 * refresh, other than a lost connection, wipes both stores and reports an external logout; if no
 * logout callback is registered yet, the report waits until one is set.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.UserStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.mygames.request.RefreshTokenRequest;
import ru.pelraro.mrgservice.mygames.request.UserRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMyGames implements MRGSAuthentication {
    private static final String SDK_NAME = "MyGames";
    /**
     * volatile so that the double-checked lock in createInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile MRGSMyGames instance = null;

    /**
     * Empty until setOnExternalLogoutCallback is called; while it is empty, notifyAboutLogout
     * records the logout in pendingExternalLogout instead.
     */
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * True when a logout happened before any callback existed, for example a refresh that failed
     * while the constructor ran; cleared once a callback has received it.
     */
    private boolean pendingExternalLogout;

    private final String appId;
    private final String clientId;
    private final String encryptString;
    private boolean isLocalizationEnabled = false;
    /**
     * In-memory copies of what the storages hold; isLoggedIn, getAuthInfo and getCurrentUser read
     * only these, never the storage.
     */
    private Optional<MRGSUser> userOptional;
    private Optional<MRGSAuthInfo> authInfoOptional;
    /**
     * Main-looper handler, so RefreshTokenTask always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single pending refresh runnable, kept so that updateRefreshTokenTask can cancel it
     * before posting a new one.
     */
    @Nullable
    private RefreshTokenTask refreshTokenTask = null;

    public static String getSdkName() {
        return SDK_NAME;
    }

    @NonNull
    public static MRGSMyGames createInstance(@NonNull String appId,
                                             @NonNull String clientId,
                                             @NonNull String encryptString) {
        // Only the first call constructs; later calls return the existing instance and ignore
        // their arguments.
        if (instance == null) {
            synchronized (MRGSMyGames.class) {
                if (instance == null) {
                    instance = new MRGSMyGames(appId, clientId, encryptString);
                }
            }
        }
        return instance;
    }

    @Nullable
    public static MRGSMyGames getInstance() {
        // Returns null until createInstance has run, logging an error rather than throwing.
        if (instance == null) {
            MRGSLog.error("MRGSMyGames not initialized!!!");
        }
        return instance;
    }

    private MRGSMyGames(@NonNull String appId,
                        @NonNull String clientId,
                        @NonNull String encryptString) {
        this.appId = appId;
        this.clientId = clientId;
        this.encryptString = encryptString;
        // Restores the previous session from storage; the loaded token then decides whether a
        // refresh request is needed.
        userOptional = loadUser();
        authInfoOptional = loadToken();
        if (authInfoOptional.isPresent()) {
            MRGSLog.vp("MRGSMyGames init try update token.");
            // false means no request is sent while the stored token is still valid; only the
            // refresh timer is set.
            tryUpdateToken(authInfoOptional.get(), false);
        } else {
            MRGSLog.vp("MRGSMyGames init authInfo is null");
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setLocalisationEnabled(boolean enabled) {
        isLocalizationEnabled = enabled;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        final Activity activity = MRGService.instance().getCurrentActivity();
        // Without a current activity no login UI can be shown, so the callback fails at once with
        // ERROR_DEVELOPER.
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }
        // A custom tab is used when supported, otherwise an in-app web view; both wrap the caller
        // in LoginInterceptor, so the token is stored and the user fetched before the caller hears
        // of success.
        if (Utility.isCustomTabSupported(activity)) {
            MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, getLocale(), new LoginInterceptor(callback));
        } else {
            MyGamesLoginController.loginInWebView(activity, appId, clientId, getLocale(), new LoginInterceptor(callback));
        }
    }

    @Nullable
    private String getLocale() {
        // null means no lang parameter in the login URL; it is returned unless
        // setLocalisationEnabled(true) was called and the device reports a language.
        if (!isLocalizationEnabled) {
            return null;
        }

        final String language = MRGSDevice.instance().getLanguage();
        if (MRGSStringUtils.isEmpty(language)) {
            return null;
        }

        // "en" is a special case; any other code is doubled with an upper-case region, e.g. "ru"
        // becomes "ru_RU" and "de" becomes "de_DE".
        if (language.equals("en")) {
            return "en_US";
        }

        return language + '_' + language.toUpperCase();
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        // The scopes are ignored; this is a plain login.
        login(callback);
    }

    @Override
    public void logout() {
        // Logout clears token and user from memory and storage but does not call
        // notifyAboutLogout; a refresh task left pending does nothing because RefreshTokenTask
        // checks isLoggedIn.
        authInfoOptional = Optional.empty();
        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        // A stored token whose access token is empty counts as logged out.
        return authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        externalLogoutCallback = Optional.of(callback);
        // A logout held from before is delivered once to the first callback set, then forgotten.
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfoOptional.orElse(null);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        // Two separate failures share ERROR_NOT_LOGGED_IN: no token at all, or a token without a
        // user, which happens when login stored the token but the user fetch then failed.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }
        if (!userOptional.isPresent()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User logged but data is null"));
            return;
        }
        callback.onSuccess(userOptional.get());
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        // Avatars are not supported: both overloads always report ERROR_DEVELOPER, whatever the
        // width and height.
        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Avatar not supported for MyGames login"));
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames;
    }

    /**
     * Notifies the external logout callback, or remembers the logout until one is set.
     */
    private void notifyAboutLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /*
    Login storage
     */

    private void setToken(MRGSAuthInfo authInfo) {
        // Memory is updated first, so updateRefreshTokenTask below sees the new token through
        // getAuthInfo.
        authInfoOptional = Optional.of(authInfo);
        final AuthInfoStorage authInfoStorage = AuthInfoStorage.createMyGamesStorage(this.encryptString);
        authInfoStorage.save(authInfo);
        this.updateRefreshTokenTask();
    }

    private void resetToken() {
        this.authInfoOptional = Optional.empty();
        final AuthInfoStorage authInfoStorage = AuthInfoStorage.createMyGamesStorage(this.encryptString);
        authInfoStorage.clear();
    }

    private Optional<MRGSAuthInfo> loadToken() {
        final AuthInfoStorage authInfoStorage = AuthInfoStorage.createMyGamesStorage(this.encryptString);
        return authInfoStorage.load();
    }

    /*
    User storage
     */

    private void setUser(@NonNull MRGSUser user) {
        this.userOptional = Optional.of(user);
        final UserStorage userStorage = UserStorage.createMyGamesStorage(encryptString);
        userStorage.save(user);
    }

    private void resetUser() {
        this.userOptional = Optional.empty();
        final UserStorage userStorage = UserStorage.createMyGamesStorage(encryptString);
        userStorage.clear();
    }

    private Optional<MRGSUser> loadUser() {
        final UserStorage userStorage = UserStorage.createMyGamesStorage(encryptString);
        return userStorage.load();
    }

    /*
    Helper methods
     */

    private void sendUserInfoToMRGS(MRGSUser user) {
        // Needs authInfoOptional to be set; login guarantees this by calling setToken before
        // fetchUser.
        final Bundle params = user.toBundle("mygames");
        final MRGSAuthInfo authInfo = authInfoOptional.get();
        params.putAll(authInfo.toBundle());
        MRGSSocial.setUserInfo(params);
    }

    private void fetchUser(String accessToken, UserCallback userCallback) {
        final UserRequest userRequest = new UserRequest(appId, accessToken);
        userRequest.getUser(userCallback);
    }

    /**
     * true forces a refresh request; false sends one only when expirationDate (Unix seconds) is
     * not later than MRGS.timeUnix().
     */
    private void tryUpdateToken(MRGSAuthInfo token, boolean refreshIfNotExpired) {
        MRGSLog.function();
        // Skip request for refresh if it's not necessary yet (if refresh not force by refreshIfNotExpired flag)
        if (!refreshIfNotExpired) {
            if (token.expirationDate() > MRGS.timeUnix()) {
                MRGSLog.vp("MRGSMyGames skip refresh token cause: it's not expired yet");
                updateRefreshTokenTask();
                return;
            }
        }
        MRGSLog.vp("MRGSMyGames start refresh token");
        final RefreshTokenRequest tokenRequest = new RefreshTokenRequest(appId, token.tokenSecret());
        tokenRequest.getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                setToken(credentials.getAuthInfo());
                // The refresh response may lack a user; the stored user is then kept.
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
            }

            @Override
            public void onError(MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error.toString());
                // On a lost connection with an already expired token, updateRefreshTokenTask finds
                // a negative remaining time, falls back to one minute and retries after 54
                // seconds.
                if (error.getErrorCode() == MRGSAuthenticationModule.ERROR_NO_CONNECTION) {
                    // Keep the session on this error code, and try again later.
                    updateRefreshTokenTask();
                    return;
                }
                // Any other error logs the user out.
                resetToken();
                resetUser();
                notifyAboutLogout();
            }
        });
    }

    /**
     * Reschedules the token refresh task.
     */
    synchronized private void updateRefreshTokenTask() {
        MRGSLog.function();
        // Cancelling first keeps at most one refresh pending at a time.
        if (refreshTokenTask != null) {
            handler.removeCallbacks(refreshTokenTask);
            refreshTokenTask = null;
        }

        final MRGSAuthInfo token = getAuthInfo();
        if (isLoggedIn() && token != null) {
            refreshTokenTask = new RefreshTokenTask();
            // Both times are seconds, so the difference becomes milliseconds; e.g. 3600 s left
            // gives 3,600,000 ms and a posted delay of 3,240,000 ms.
            long refreshTime = (token.expirationDate() - MRGS.timeUnix()) * 1000;
            // An expired token, or one expiring this second, would give a zero or negative delay;
            // the fallback posts after 54,000 ms instead.
            if (refreshTime <= 0) {
                MRGSLog.d("MRGSMyGames incorrect refresh time " + refreshTime);
                refreshTime = 60 * 1000L; // Fall back to one minute
            }
            MRGSLog.d("MRGSMyGames next refresh token in " + refreshTime);
            handler.postDelayed(refreshTokenTask, (long) (refreshTime * 0.9)); // Refresh at 90% of the remaining lifetime
        }
    }

    /*
    Inner classes
    */

    private class RefreshTokenTask implements Runnable {
        @Override
        public void run() {
            // The check makes a task left scheduled after logout do nothing; true forces the
            // request because the task fires before expiry, at 90% of the lifetime.
            if (isLoggedIn()) {
                tryUpdateToken(getAuthInfo(), true);
            }
        }
    }

    /**
     * Sits between the login controller and the caller: success stores the token and starts the
     * user fetch, while errors go straight back to the caller on the UI thread.
     */
    private class LoginInterceptor implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        LoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin("mygames");
            final UserInterceptor userInterceptor = new UserInterceptor(callback, credentials.getAuthInfo());
            // The token is stored, and a refresh scheduled, before the fetch so sendUserInfoToMRGS
            // can read it; if the fetch fails the token stays stored without a user.
            setToken(credentials.getAuthInfo());
            fetchUser(credentials.getAuthInfo().accessToken(), userInterceptor);
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error.toString());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginInterceptor.this.callback.onError(error);
                }
            });
        }
    }

    /**
     * Completes login once the user arrives: combines the token captured at login with the user
     * into credentials, reports both to MRGSSocial, then saves the user and calls the caller on
     * the UI thread.
     */
    private class UserInterceptor implements UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // Saving the user just before the callback means getCurrentUser already
                    // succeeds inside the caller's onSuccess.
                    setUser(credentials.getUser());
                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error.toString());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }
}
