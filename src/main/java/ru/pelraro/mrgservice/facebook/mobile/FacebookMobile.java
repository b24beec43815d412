/*
 * Implements the Facebook network for the mobile service. It covers browser-based login through
 * Chrome custom tabs, a persisted access token, user and friend lookups with an in-memory user
 * cache, avatars and game requests. The token lives both in the token field and in TokenStorage.
 * The constructor loads it and, if it is valid, asks UpdatePermissions for its granted scopes and
 * then TokenRequest for a refreshed token, logging the user out on errors other than the
 * no-connection code. Login runs as a chain: LoginController hands a token to
 * MRGSLoginCallbackInterceptor, which fetches permissions through MRGSLoginPermissions, stores the
 * token, loads the current user and finishes in MRGSUserInfoCallbackInterceptor with credentials.
 * Results of network requests are posted to the UI thread through MRGSThreadUtil before the
 * caller's callback runs.
 */
package ru.pelraro.mrgservice.facebook.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.Facebook;
import ru.pelraro.mrgservice.facebook.api.AvatarRequest;
import ru.pelraro.mrgservice.facebook.api.DeleteGameRequest;
import ru.pelraro.mrgservice.facebook.api.FriendsRequest;
import ru.pelraro.mrgservice.facebook.api.GameRequests;
import ru.pelraro.mrgservice.facebook.api.TokenRequest;
import ru.pelraro.mrgservice.facebook.api.UpdatePermissions;
import ru.pelraro.mrgservice.facebook.api.UserRequest;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.facebook.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.facebook.mobile.data.TokenStorage;
import ru.pelraro.mrgservice.facebook.mobile.ui.GameRequestController;
import ru.pelraro.mrgservice.facebook.mobile.ui.LoginController;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookMobile implements Facebook {
    /**
     * Supplies the requested permissions, the app id for token refresh and the encryption string
     * used by each TokenStorage. loginWithScopes and getFriends add permissions to it.
     */
    private final AppSettings appSettings;

    /**
     * Filled by the first successful getCurrentUser and then returned without a request. It is
     * emptied on logout and at the start and failure of every login, so the next getCurrentUser
     * fetches the newly logged-in user.
     */
    private Optional<MRGSUser> currentUser = Optional.empty();
    /**
     * Empty means logged out, and isLoggedIn also requires isValid on a present token. It is
     * assigned from storage in the constructor, by setToken, resetToken and the refreshToken
     * success callback.
     */
    private Optional<Token> token;

    /**
     * Set when checkTokenAndRefresh logs the user out before any external-logout callback is
     * registered, so the event is not lost; setOnExternalLogoutCallback consumes it.
     */
    private boolean pendingExternalLogout;
    private Optional<MRGSAuthentication.ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * Keyed by userId and filled by getUserWithId and getUsersWithId. The synchronized wrapper
     * keeps reads from callers and writes from request callbacks from interleaving on the map.
     */
    private final Map<String, MRGSUser> cachedUsers = Collections.synchronizedMap(new HashMap<>());

    public FacebookMobile(@NonNull AppSettings appSettings) {
        this.appSettings = appSettings;
        // The token must be loaded before checkTokenAndRefresh, which reads it; the check's
        // callbacks may later replace or clear the token after construction returns.
        token = loadToken();
        checkTokenAndRefresh();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> parameters, MRGSLoginCallback callback) {
        // A null callback makes the call a no-op, because there would be nowhere to deliver the
        // result.
        if (callback == null) {
            return;
        }

        final Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }

        MRGSLog.vp("Facebook, permissions requested: " + parameters);
        // The requested scopes are recorded in appSettings before the browser login is started.
        appSettings.addPermissions(parameters);

        // Login needs custom tab support. On success, MRGSLoginCallbackInterceptor runs the
        // permission and user steps before the caller's callback hears anything. Without support,
        // the browser error is posted to the UI thread.
        if (Utility.isCustomTabSupported(activity)) {
            LoginController.loginInChromeTabs(activity, new MRGSLoginCallbackInterceptor(this, callback));
        } else {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_BROWSER_NOT_FOUND,
                            "Browser not found."));
                }
            });
        }
    }

    @Override
    public void logout() {
        // Clears the token in memory and in storage, then forgets the current user, so isLoggedIn
        // turns false and getCurrentUser reports ERROR_NOT_LOGGED_IN.
        resetToken();
        currentUser = Optional.empty();
    }

    @Override
    public boolean isLoggedIn() {
        // A stored token that is no longer valid counts as logged out.
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        // Replaces any earlier callback. If a logout was recorded while none was registered, it
        // fires at once on this thread and the flag is cleared, so it is delivered only once.
        externalLogoutCallback = Optional.of(callback);
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Auth info is built from any present token, valid or not; null is returned only when
        // there is no token.
        if (token.isPresent()) {
            return getAuthInfoFromToken(token.get());
        }
        return null;
    }

    @Override
    public void getUserAvatar(MRGSUser profile, MRGSAvatarCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // The request carries the token's game-login flag; profile must be non-null because its
        // userId is read.
        getUserAvatar(new AvatarRequest(profile.userId(), token.get().isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(MRGSUser profile, MRGSAvatarCallback callback, int width, int height) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        getUserAvatar(new AvatarRequest(profile.userId(), width, height, token.get().isGameLogin()), callback);
    }

    /**
     * Shared by both public overloads: it relays either outcome of the AvatarRequest to the caller
     * on the UI thread.
     */
    private void getUserAvatar(AvatarRequest request, final MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(final Bitmap avatar) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(avatar);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }


    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook;
    }

    @Override
    @NonNull
    public AppSettings getAppSettings() {
        return appSettings;
    }

    /**
     * A null or invalid token clears memory and storage instead of being saved; a valid one is
     * kept in both places.
     */
    private void setToken(Token token) {
        if (token == null || !token.isValid()) {
            resetToken();
        } else {
            this.token = Optional.of(token);
            saveToken(token);
        }
    }

    private void saveToken(Token token) {
        // saveToken, resetToken and loadToken each build a TokenStorage from the same appSettings
        // encryption string.
        TokenStorage tokenStorage = new TokenStorage(appSettings.getEncryptString());
        tokenStorage.save(token);
    }

    private void resetToken() {
        this.token = Optional.empty();
        TokenStorage tokenStorage = new TokenStorage(appSettings.getEncryptString());
        tokenStorage.clear();
    }

    private Optional<Token> loadToken() {
        TokenStorage tokenStorage = new TokenStorage(appSettings.getEncryptString());
        return tokenStorage.load();
    }

    private MRGSAuthInfo getAuthInfoFromToken(Token token) {
        // Carries the access token, expiry date and granted scopes; the third constructor argument
        // is always passed as an empty string here.
        MRGSAuthInfo mrgsAuthInfo = new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook,
                token.getAccessToken(),
                "",
                token.getExpireDate());
        mrgsAuthInfo.setGrantedScopes(token.getGrantedScope());
        return mrgsAuthInfo;
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // A cached current user is returned synchronously on the caller's thread, without a
        // request.
        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }

        // On success the user is cached and reported to MRGSSocial before the result is posted to
        // the UI thread; errors leave currentUser empty.
        new UserRequest(token.get()).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(final MRGSUser userInfo) {
                currentUser = Optional.of(userInfo);
                sendUserInfoToMRGS(userInfo);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(userInfo);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public void getUserWithId(final String id, final MRGSAuthentication.UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
            return;
        }

        // Report a cached user at once, then still request fresh data
        MRGSUser cached = cachedUsers.get(id);
        // With a cached entry, the callback can run twice: first synchronously with the cached
        // user, then on the UI thread with the fetched one. If the request fails, the caller gets
        // onSuccess followed by onError.
        if (cached != null)
            callback.onSuccess(cached);


        new UserRequest(token.get(), id).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(final MRGSUser userInfo) {
                // The cache key is the fetched user's id, not the id that was requested.
                cachedUsers.put(userInfo.userId(), userInfo);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(userInfo);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public void getUsersWithId(List<String> uids, final MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "Not logged in"));
            return;
        }

        final List<String> usersId = uids;

        // The cache answers directly only when it holds every requested id; otherwise the
        // friend list is fetched first.
        final List<MRGSUser> cachedFriends = getCachedFriends(usersId);
        // For ids [a, b, c] with a and b cached, 2 differs from 3, so friends are fetched. An
        // empty list matches at 0 and succeeds at once with an empty list. Duplicates count each
        // time, so [a, a] with a cached matches at 2.
        if (cachedFriends.size() == usersId.size()) {
            callback.onSuccess(cachedFriends);
            return;
        }

        getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> result) {
                addUsersToCache(result);
                // The answer holds only ids that are now cached. For [a, b, c] where c is not
                // among the friends, the result is [a, b], with no error.
                callback.onSuccess(getCachedFriends(usersId));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    private void addUsersToCache(List<MRGSUser> result) {
        // Later entries overwrite earlier ones with the same userId.
        for (MRGSUser user : result)
            cachedUsers.put(user.userId(), user);
    }

    private List<MRGSUser> getCachedFriends(List<String> uids) {
        // Keeps the order of uids and skips ids missing from the cache; a repeated id yields the
        // same user repeated.
        List<MRGSUser> users = new ArrayList<>(uids.size());
        for (String uid : uids) {
            MRGSUser cached = cachedUsers.get(uid);
            if (cached != null) {
                users.add(cached);
            }
        }
        return users;
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        // Requires a present token because token.get() is called. It merges the user's bundle,
        // tagged "facebook", with the auth-info bundle.
        Bundle b = user.toBundle("facebook");
        b.putAll(getAuthInfoFromToken(token.get()).toBundle());
        ru.pelraro.mrgservice.MRGSSocial.setUserInfo(b);
    }

    private void sendUserFriendsToMRGS(int counter) {
        // Only the friend count reaches MRGSSocial; the bundle passed is empty.
        ru.pelraro.mrgservice.MRGSSocial.setFriends("facebook", counter , new Bundle() );
    }

    private void sendInvitedCountToMRGS(int counter) {
        ru.pelraro.mrgservice.MRGSSocial.onInvite("facebook", counter);
    }

    @Override
    public void getFriends(final MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        final FriendsRequest.FriendsRequestCallback requestCallback = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(final List<MRGSUser> friends) {
                // The friend count is reported before the result is posted to the UI thread.
                sendUserFriendsToMRGS(friends.size());
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(friends);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };

        // Friends can be read only with the user_friends scope. When it is missing, the scope is
        // added to appSettings and a fresh browser login is run to get a token that includes it.
        if (token.get().hasScope("user_friends")) {
            new FriendsRequest(token.get()).execute(requestCallback);
        } else {
            appSettings.addPermissions(Collections.singletonList("user_friends"));

            final Activity activity = MRGService.instance().getCurrentActivity();
            if (activity == null) {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
                return;
            }
            final FacebookLogin loginCallback = new FacebookLogin() {
                @Override
                public void onSuccess(Token token) {
                    // The new token goes through setToken, and the friends request then uses the
                    // token delivered by login directly, not the field.
                    setToken(token);
                    new FriendsRequest(token).execute(requestCallback);
                }

                @Override
                public void onError(final MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            };
            // Without custom tab support, the browser error is reported to the caller immediately.
            if (Utility.isCustomTabSupported(activity)) {
                LoginController.loginInChromeTabs(activity, loginCallback);
            } else {
                callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_BROWSER_NOT_FOUND,
                        "Browser not found."));
            }
        }

    }

    @Override
    public void sendGameRequest(String title, String message, boolean singleRecipient,
                                MRGSSocial.GameRequestResultCallback callback) {
        // Sends with no recommended friends.
        sendGameRequest(title, message, singleRecipient, Collections.<String>emptyList(), callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean singleRecipient,
                                List<String> recommendedFriends, final MRGSSocial.GameRequestResultCallback callback) {
        // A null callback makes the call a no-op.
        if (callback == null) {
            return;
        }

        final Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
            return;
        }

        final MRGSSocial.GameRequestResultCallback gameRequestCallback = new MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onSuccess(final List<String> friends) {
                // The invited count reported to MRGSSocial is the number of ids the dialog
                // returned.
                sendInvitedCountToMRGS(friends.size());
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(friends);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };

        if (Utility.isCustomTabSupported(activity)) {
            GameRequestController.requestWithChromeTabs(activity, title, message, singleRecipient, recommendedFriends, gameRequestCallback);
        } else {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_BROWSER_NOT_FOUND,
                    "Browser not found."));
        }
    }

    @Override
    public void getGameRequests(final MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // The list from GameRequests is passed through unchanged, only moved onto the UI thread.
        new GameRequests(token.get()).execute(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(final MRGSList list) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(list);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public void deleteGameRequest(String requestId, final MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
            return;
        }

        // Both outcomes of the delete request are forwarded to the UI thread; nothing is cached,
        // so nothing else changes.
        new DeleteGameRequest(token.get(), requestId).execute(new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Called only from the constructor. For a valid stored token it first refreshes the granted
     * scopes and then the token itself.
     */
    private void checkTokenAndRefresh() {
        if (!isLoggedIn()) {
            return;
        }

        new UpdatePermissions(token.get()).execute(new UpdatePermissions.PermissionsCallback() {
            @Override
            public void onSuccess(List<String> tokenPermissions) {
                // The token may have been cleared by a logout while the request ran; in that case
                // nothing is refreshed. Scopes are updated on the in-memory token, and storage
                // changes only if refreshToken succeeds.
                if (token.isPresent()) {
                    token.get().updateGrantedPermissions(tokenPermissions);
                    refreshToken();
                }
            }

            @Override
            public void onError(MRGSError error) {
                // Error code 57 keeps the session; any other error logs the user out
                if (error.getErrorCode() != MRGSAuthenticationModule.ERROR_NO_CONNECTION) {
                    // Logout comes before the notification, so the listener already sees
                    // isLoggedIn as false.
                    logout();
                    notifyExternalLogout();
                }
            }
        });
    }

    private void notifyExternalLogout() {
        // Delivers the logout at once if a listener exists; otherwise it records the logout for
        // setOnExternalLogoutCallback.
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    private void refreshToken() {
        if (!isLoggedIn()) {
            return;
        }

        // The refresh is built from the app id and the current token.
        new TokenRequest(appSettings.getAppId(), token.get()).execute(new FacebookLogin() {
            @Override
            public void onSuccess(Token token) {
                // The refreshed token replaces the one in memory and in storage, so a restart
                // loads it.
                FacebookMobile.this.token = Optional.of(token);
                saveToken(token);
            }

            // On failure the current token stays as it was, in memory and in storage.
            @Override
            public void onError(MRGSError error) {

            }
        });
    }

    /**
     * First link of the login chain, wrapping the caller's MRGSLoginCallback around the token
     * LoginController delivers.
     */
    private class MRGSLoginCallbackInterceptor implements FacebookLogin {
        private final FacebookMobile facebook;
        private final MRGSLoginCallback callback;

        MRGSLoginCallbackInterceptor(@NonNull FacebookMobile facebook, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Token token) {
            // Clearing the cached user makes the later getCurrentUser fetch the newly logged-in
            // account rather than return the previous one.
            currentUser = Optional.empty();
            // The login is announced to MRGSSocial before the permission request starts.
            ru.pelraro.mrgservice.MRGSSocial.onLogin("facebook");
            new UpdatePermissions(token).execute(new MRGSLoginPermissions(facebook, token, callback));
        }

        @Override
        public void onError(final MRGSError error) {
            // The cached user is also dropped when login fails.
            currentUser = Optional.empty();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Second link: it attaches the granted permissions to the new token before it is stored.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {
        private final FacebookMobile facebook;
        private final Token token;
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(FacebookMobile facebook, @NonNull Token token, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(List<String> tokenPermissions) {
            token.updateGrantedPermissions(tokenPermissions);
            // If the token is not valid, setToken clears it, and the getCurrentUser call below
            // then reports ERROR_NOT_LOGGED_IN through the interceptor to the login callback.
            setToken(token);

            // Auth info comes from this local token, so it includes the scopes just updated.
            final MRGSAuthInfo mrgsAuthInfo = getAuthInfoFromToken(token);
            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(callback, mrgsAuthInfo));
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Final link: it turns the loaded user plus the auth info into MRGSCredentials for the login
     * caller.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            // The credentials combine the network, the auth info, the user's id and the user
            // object.
            final MRGSCredentials mrgsCredentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
            mrgsCredentials.setAuthInfo(authInfo);
            mrgsCredentials.setUserId(user.userId());
            mrgsCredentials.setUser(user);
            // The user info is reported to MRGSSocial here as well before the credentials are
            // posted to the UI thread.
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(mrgsCredentials);
                }
            });
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }
}
