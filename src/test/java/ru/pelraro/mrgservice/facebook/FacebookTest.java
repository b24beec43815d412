/*
 * Drives the Facebook module end to end under Robolectric, against the test server from TestGame,
 * with FacebookService shaping its answers and naming the user and friend ids to expect. Each SDK
 * call goes through call, which hands the SDK a proxy callback. When a browser is needed, call
 * first registers a Custom Tabs browser and then plays the browser's part in playBrowser. The SDK
 * instance sits in a static field of MRGSFacebook: resetFacebook clears it, and restart builds a
 * new one from the same modules bundle, so a restart sees only what the previous instance stored.
 */
package ru.pelraro.mrgservice.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.StandInHttps;
import ru.pelraro.mrgservice.TestGame;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.mobile.data.TokenStorage;
import ru.pelraro.mrgservice.facebook.mobile.ui.FacebookCustomTabActivity;
import ru.pelraro.mrgservice.social.MRGSSocial;
import standin.FacebookService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private StandInServer server;
    private FacebookService service;
    private ActivityController<Activity> game;
    /**
     * Module settings keyed by the Facebook SDK name; kept as a field because restart must init
     * the module with the same bundle that setUp passed to MRGService.service.
     */
    private final Bundle modules = new Bundle();
    /**
     * Reassigned by restart, so tests read this field again after each restart rather than keeping
     * a local copy.
     */
    private Facebook facebook;

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        service = FacebookService.install(server);
        // Both https hosts lead to the one server, so the SDK's own requests and the pages
        // playBrowser opens with plain URL connections all reach FacebookService.
        StandInHttps.route("graph.facebook.com", server);
        StandInHttps.route("www.facebook.com", server);
        Bundle settings = new Bundle();
        settings.putString("enable", "true");
        settings.putString("appId", "fb-100");
        // The module finds its settings under its own SDK name in the modules bundle.
        modules.putBundle(MRGSFacebook.getSdkName(), settings);
        // Clears any instance an earlier test left in the static field, so the instance read on
        // the last line belongs to this setup.
        resetFacebook();
        // setup() takes the activity through create, start and resume, so the game is in the
        // foreground when the SDK starts.
        game = Robolectric.buildActivity(Activity.class).setup();
        MRGService.service(game.get(), TestGame.application(server), modules);
        facebook = MRGSFacebook.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginRestartAndLogout() throws Exception {
        // A plain login is granted only public_profile, as the next assertions check; user_friends
        // is added only when a later call needs it.
        MRGSCredentials credentials = (MRGSCredentials) call(MRGSLoginCallback.class, facebook::login, true);

        assertEquals(service.userId, credentials.getUser().userId());
        assertEquals(Collections.singletonList("public_profile"), credentials.getAuthInfo().toBundle().getStringArrayList("grantedScopes"));
        assertEquals(service.userId, MRGSUsers.instance().getCurrentUserId());
        // Kept to tell the restored token apart from the extended one after the restart.
        String token = facebook.getAuthInfo().accessToken();

        // The next start restores the session, checks it and extends the token, and keeps it.
        restart();
        assertTrue(facebook.isLoggedIn());
        // The lambda gives null while the token is still the login one, and gives the new token
        // once the extension has replaced it.
        String extended = TestGame.await(() -> {
            String current = facebook.getAuthInfo().accessToken();
            return token.equals(current) ? null : current;
        });
        // Opens the stored session with the encrypt string the module uses, to check that the
        // extended token was written as well as held in memory.
        TokenStorage storage = new TokenStorage(facebook.getAppSettings().getEncryptString());
        TestGame.await(() -> storage.load().isPresent() && extended.equals(storage.load().get().getAccessToken()));
        // No browser here: the restored session alone answers getCurrentUser.
        assertEquals(service.userId, ((MRGSUser) call(MRGSAuthentication.UserCallback.class, facebook::getCurrentUser, false)).userId());

        facebook.logout();
        assertFalse(facebook.isLoggedIn());
        assertNull(facebook.getAuthInfo());
        // A restart after logout finds no stored session, so logout cleared storage as well as
        // memory.
        assertFalse(restart().isLoggedIn());
    }

    @Test
    public void usersFriendsAndAvatar() throws Exception {
        call(MRGSLoginCallback.class, facebook::login, true);
        String friend = service.friendIds.get(0);
        // Looking up one friend by id needs neither the browser nor an extra scope.
        MRGSUser user = (MRGSUser) call(MRGSAuthentication.UserCallback.class, cb -> facebook.getUserWithId(friend, cb), false);
        assertEquals("First friend", user.toBundle("facebook").getString("name"));

        // Users not known yet come with the friend list, which needs user_friends: the user logs
        // in again to grant it.
        List<?> users = (List<?>) call(MRGSSocial.FriendsCallback.class,
                cb -> facebook.getUsersWithId(Arrays.asList(service.friendIds.get(1), "0", friend), cb), true);
        // The id "0" is not a friend and is dropped; the known ids come back in the asked order,
        // so the second friend comes first.
        assertEquals(Arrays.asList(service.friendIds.get(1), friend), ids(users));
        assertTrue(facebook.getAuthInfo().toBundle().getStringArrayList("grantedScopes").contains("user_friends"));
        // With user_friends granted, the friend list comes without another browser round and in
        // the order FacebookService holds.
        List<?> friends = (List<?>) call(MRGSSocial.FriendsCallback.class, facebook::getFriends, false);
        assertEquals(service.friendIds, ids(friends));

        // 8 and 6 are the width and height asked for, checked on the returned bitmap.
        Bitmap avatar = (Bitmap) call(MRGSAvatarCallback.class, cb -> facebook.getUserAvatar(user, cb, 8, 6), false);
        assertEquals(8, avatar.getWidth());
        assertEquals(6, avatar.getHeight());
    }

    @Test
    public void sendListAndDeleteAGameRequest() throws Exception {
        call(MRGSLoginCallback.class, facebook::login, true);
        String friend = service.friendIds.get(0);
        // Sending goes through the dialog, so it needs the browser; the result is the list of
        // recipients, here only the friend.
        assertEquals(Collections.singletonList(friend), call(MRGSSocial.GameRequestResultCallback.class,
                cb -> facebook.sendGameRequest("Join", "Play with me", false, Collections.singletonList(friend), cb), true));

        // The friend signs in and finds the request.
        facebook.logout();
        // The next browser login signs in as the friend, so the calls that follow act for the
        // recipient.
        service.browserUser = friend;
        call(MRGSLoginCallback.class, facebook::login, true);
        MRGSList requests = (MRGSList) call(MRGSSocial.GameRequestCallback.class, facebook::getGameRequests, false);
        assertEquals(1, requests.size());
        MRGSMap request = (MRGSMap) requests.get(0);
        assertEquals("Play with me", request.get("message"));
        // The sender is the first user, found by its id under from.
        assertEquals(service.userId, ((MRGSMap) request.get("from")).get("id"));

        // Boolean.TRUE is also what call gives for a callback with no arguments, so the empty list
        // on the next line is the real proof that the delete worked.
        assertEquals(Boolean.TRUE, call(MRGSSocial.GameRequestDeleteCallback.class,
                cb -> facebook.deleteGameRequest((String) request.get("id"), cb), false));
        assertTrue(((MRGSList) call(MRGSSocial.GameRequestCallback.class, facebook::getGameRequests, false)).isEmpty());
    }

    @Test
    public void errors() throws Exception {
        // Before any login, getCurrentUser fails with 52 and needs no browser.
        assertEquals(52, error(MRGSAuthentication.UserCallback.class, facebook::getCurrentUser, false));
        // No browser offers Custom Tabs yet.
        assertEquals(-110, error(MRGSLoginCallback.class, facebook::login, false));

        // Logs in for real, then makes the server refuse the tokens, so the next request fails
        // with 55.
        call(MRGSLoginCallback.class, facebook::login, true);
        service.revokeTokens();
        assertEquals(55, error(MRGSSocial.GameRequestCallback.class, facebook::getGameRequests, false));

        // A start with a revoked session logs out, and tells the game once it listens.
        restart();
        // The callback is set again on every poll, and the lambda gives null until the SDK has
        // called it with the network that logged out.
        AtomicReference<MRGSAuthenticationNetwork> loggedOut = new AtomicReference<>();
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook, TestGame.await(() -> {
            facebook.setOnExternalLogoutCallback(loggedOut::set);
            return loggedOut.get();
        }));
        assertFalse(facebook.isLoggedIn());

        call(MRGSLoginCallback.class, facebook::login, true);
        // Clearing Robolectric's active network makes the SDK see no connection, and the request
        // then fails with 57.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(57, error(MRGSSocial.GameRequestCallback.class, facebook::getGameRequests, false));

        // Once the game activity is destroyed, the dialog form of sendGameRequest fails with 56
        // and no browser is played.
        game.pause().stop().destroy();
        assertEquals(56, error(MRGSSocial.GameRequestResultCallback.class,
                cb -> facebook.sendGameRequest("Join", "Play with me", true, cb), false));
    }

    /**
     * Calls the SDK with a callback of the given interface, plays the browser if asked, and gives
     * what the callback got: the result (true for none) or the error.
     */
    private <T> Object call(Class<T> type, Consumer<T> call, boolean browser) throws Exception {
        // Holds the argument of the latest callback method the SDK called; a later call overwrites
        // an earlier one.
        AtomicReference<Object> result = new AtomicReference<>();
        // The browser is offered before the SDK call, since the errors test shows that a login
        // without one fails with -110.
        if (browser) {
            offerCustomTabs();
        }
        // The proxy answers every method of the interface the same way, so success and error both
        // land in result, and error casts afterwards.
        call.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // For these callbacks the first argument is the result or the MRGSError.
                    result.set(args == null ? Boolean.TRUE : args[0]);
                    return null;
                })));
        // Played only after the call has started the dialog's activity, which playBrowser waits
        // for.
        if (browser) {
            playBrowser();
        }
        return TestGame.await(result::get);
    }

    /**
     * If the call succeeds instead, the cast throws ClassCastException and the test fails.
     */
    private <T> int error(Class<T> type, Consumer<T> call, boolean browser) throws Exception {
        return ((MRGSError) call(type, call, browser)).getErrorCode();
    }

    /**
     * A browser that offers Custom Tabs, as Android sees it.
     */
    private static void offerCustomTabs() {
        // Only the service's package and name are filled in, which is enough for the package
        // manager to resolve the CustomTabsService action to this browser.
        ResolveInfo browser = new ResolveInfo();
        browser.serviceInfo = new ServiceInfo();
        browser.serviceInfo.packageName = "com.example.browser";
        browser.serviceInfo.name = "CustomTabsService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService"), browser);
    }

    /**
     * Plays the browser, as Android and the user do: the dialog's activity opens, the tab shows
     * the dialog's page (on the stand-in), its redirects are followed to the app's address, and
     * that comes back to the dialog's activity.
     */
    private void playBrowser() throws Exception {
        // The first activity started after the call is the dialog's, and its intent opens the tab
        // activity.
        Intent dialog = TestGame.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Pausing the game mirrors the tab coming to the front; game.resume below undoes it.
        game.pause();
        ActivityController<FacebookCustomTabActivity> tab = Robolectric.buildActivity(FacebookCustomTabActivity.class, dialog).setup();
        // Creating the tab activity starts the browser, and that intent's data is the dialog's
        // first page.
        String url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        while (!url.startsWith("fbconnect://")) {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            url = page.getHeaderField("Location");
        }
        // The final address reaches the tab activity as a new VIEW intent, as a browser's return
        // to the app would.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The tab pauses before the game resumes, and only then is it stopped and destroyed.
        tab.pause();
        game.resume();
        tab.stop().destroy();
    }

    /**
     * Keeps list order, so order is part of every equality check on these ids.
     */
    private static List<String> ids(List<?> users) {
        String[] ids = new String[users.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((MRGSUser) users.get(i)).userId();
        }
        return Arrays.asList(ids);
    }

    /**
     * A new Facebook from the stored session, as at the next start of the game.
     */
    private Facebook restart() throws Exception {
        // With the field cleared, getInstance below returns the instance this init creates from
        // the stored session.
        resetFacebook();
        new MRGSAuthenticationModule().init(MRGService.instance(), TestGame.application(server), modules);
        return facebook = MRGSFacebook.getInstance();
    }

    private static void resetFacebook() throws Exception {
        // Clears the private static singleton by reflection; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        Field instance = MRGSFacebook.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
