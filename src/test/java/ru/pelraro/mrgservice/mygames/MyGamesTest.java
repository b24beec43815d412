/*
 * Tests MRGSMyGames login, session restore, token refresh and avatar saving under Robolectric,
 * against the test server with MyGamesService installed. A login opens a WebView dialog fragment;
 * playBrowser fetches its pages from the server and hands each redirect to the WebView client
 * until the client takes one. The SDK instance sits in a static field, which restart clears before
 * creating a new instance with the same KEY, so a restart sees only what storage kept. Token
 * refresh is timed on the main looper, so tests move time forward with idleFor and then wait on
 * server requests or stored state.
 */
package ru.pelraro.mrgservice.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TestGame;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.tracker.Tracker;
import ru.pelraro.mrgservice.utils.BitmapStorage;
import standin.MyGamesService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {

    /**
     * The same derived key creates each instance and opens the stored session in
     * theSessionIsRefreshedAtExpiry, so the test reads what the SDK wrote.
     */
    private static final String KEY = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    private StandInServer server;
    private MyGamesService service;
    private ActivityController<Activity> activity;
    /**
     * Reassigned by each restart.
     */
    private MRGSMyGames myGames;

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        service = MyGamesService.install(server);
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Started with an empty modules bundle; restart below clears any instance and creates the
        // one the tests use.
        MRGService.service(activity.get(), TestGame.application(server), new Bundle());
        myGames = restart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginThroughTheWebViewGivesTheUserAndReportsIt() throws Exception {
        MRGSCredentials credentials = login();

        assertEquals(service.userId, credentials.getUser().userId());
        assertEquals(credentials.getAuthInfo().accessToken(), myGames.getAuthInfo().accessToken());
        assertEquals(service.userId, MyGamesUtils.retrieveUserId());
        assertEquals(service.userId, MRGSUsers.instance().getCurrentUserId());
        // Tracker.flush runs on every poll so a queued report gets sent; the lambda gives the
        // first report body once the server has received one.
        String report = TestGame.await(() -> {
            Tracker.getInstance().flush();
            List<StandInServer.Request> sent = server.requests("/api/100/social/user/");
            return sent.isEmpty() ? null : sent.get(0).body;
        });
        // The reported body carries the user's name.
        assertTrue(report.contains(service.userName));
    }

    @Test
    public void aRestartRestoresTheSessionAndLogoutEndsIt() throws Exception {
        String token = login().getAuthInfo().accessToken();

        // The new instance restores the session from storage, without a browser.
        myGames = restart();

        assertEquals(token, myGames.getAuthInfo().accessToken());
        assertEquals(service.userId, currentUser().userId());
        myGames.logout();
        assertFalse(myGames.isLoggedIn());
        assertEquals(52, currentUserError().getErrorCode());
        // The restart after logout finds nothing stored.
        assertNull(restart().getAuthInfo());
        // Neither login, restore nor logout asked for a refresh.
        assertTrue(server.requests("/pub/mygamestoken.php").isEmpty());
    }

    @Test
    public void theSessionIsRefreshedAtExpiry() throws Exception {
        // The refresh token is held in the auth info's tokenSecret.
        String refreshToken = login().getAuthInfo().tokenSecret();

        // An hour of main-looper time passes, enough for the refresh set up at login to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        // The refreshed session is kept once its file is written.
        MRGSAuthInfo refreshed = TestGame.await(() -> {
            // Reads the file the SDK writes with KEY; the lambda gives the stored session once its
            // refresh token has changed.
            MRGSAuthInfo stored = AuthInfoStorage.createMyGamesStorage(KEY).load().orElse(null);
            return stored != null && !refreshToken.equals(stored.tokenSecret()) ? stored : null;
        });
        // The first refresh request sent the old refresh token.
        assertTrue(server.requests("/pub/mygamestoken.php").get(0).body.contains(refreshToken));
        assertEquals(refreshed.accessToken(), myGames.getAuthInfo().accessToken());
        // A restart loads the refreshed token, not the one from login.
        assertEquals(refreshed.accessToken(), restart().getAuthInfo().accessToken());
        assertEquals(service.userId, currentUser().userId());
    }

    @Test
    public void aRefreshWithoutNetworkKeepsTheSessionAndIsTriedAgain() throws Exception {
        login();
        // The connection drops before any reply: error 57.
        server.route("/pub/mygamestoken.php", (request, exchange) -> exchange.close());

        // The refresh runs within the hour and meets the closed connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // HttpURLConnection sends a POST that got no reply once more: two requests an attempt.
        server.await("/pub/mygamestoken.php", 2);

        // Each poll moves the looper one minute, until a request beyond the first attempt's two
        // shows the refresh was tried again.
        TestGame.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return server.requests("/pub/mygamestoken.php").size() > 2;
        });
        // A refresh that fails for lack of network leaves the user logged in.
        assertTrue(myGames.isLoggedIn());
    }

    @Test
    public void aRefusedRefreshLogsOutAndTellsTheGame() throws Exception {
        login();
        // The callback is set before the tokens are revoked, so the refused refresh can reach it.
        AtomicReference<MRGSAuthenticationNetwork> loggedOut = new AtomicReference<>();
        myGames.setOnExternalLogoutCallback(loggedOut::set);
        service.revokeTokens();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        // The refused refresh reports the MyGames network and also clears the user id kept by
        // MyGamesUtils.
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, TestGame.await(loggedOut::get));
        assertFalse(myGames.isLoggedIn());
        assertNull(MyGamesUtils.retrieveUserId());
    }

    @Test
    public void loginErrors() throws Exception {
        // One error reference serves all three cases; it is reset to null between them so each
        // wait sees the new error.
        AtomicReference<MRGSError> error = new AtomicReference<>();
        // No success is expected here, so no credentials reference is given.
        myGames.login(callback(null, error));
        TestGame.await(() -> dialog() != null);
        // Cancelling the dialog ends the login with 51.
        dialog().getDialog().cancel();
        assertEquals(51, TestGame.await(error::get).getErrorCode());

        error.set(null);
        // With localisation on and Robolectric's default locale, the page URL ends with lang=en_US
        // and then the fixed popup and signup options.
        myGames.setLocalisationEnabled(true);
        myGames.login(callback(null, error));
        TestGame.await(() -> dialog() != null);
        WebView webView = webView();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&lang=en_US&disable_popup=1&signup_exclude=fb,g"));
        // A success address built by the test, with made-up tokens and state x, goes straight to
        // the client; the login fails with 55 and leaves no session.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://"
                + MRGService.getMRGSHost().getHost() + "pub/mygamesloginsuccess.php?access_token=a&refresh_token=b&expires_in=60&state=x");
        assertEquals(55, TestGame.await(error::get).getErrorCode());
        assertFalse(myGames.isLoggedIn());

        error.set(null);
        // With the activity destroyed, the login fails with 56.
        activity.pause().stop().destroy();
        myGames.login(callback(null, error));
        assertEquals(56, TestGame.await(error::get).getErrorCode());
    }

    @Test
    public void avatarToFile() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<MRGSError> error = new AtomicReference<>();
        BitmapStorage.BitmapStorageCallback callback = new BitmapStorage.BitmapStorageCallback() {
            @Override
            public void onSuccess(String file) {
                path.set(file);
            }

            @Override
            public void onError(MRGSError e) {
                error.set(e);
            }
        };
        // Before login the save fails with 52; error is read at once, so the error arrives before
        // saveAvatarToFile returns.
        new BitmapStorage().saveAvatarToFile(myGames, callback, 8, 8);
        assertEquals(52, error.get().getErrorCode());
        login();
        // Logged in to MRGSMyGames, the save fails with 56, again before the call returns.
        new BitmapStorage().saveAvatarToFile(myGames, callback, 8, 8);
        assertEquals(56, error.get().getErrorCode());

        // A network that gives avatars: the signed-in user and a bitmap of the asked size.
        MRGSAuthentication withAvatars = (MRGSAuthentication) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MRGSAuthentication.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getCurrentUser")) {
                        ((MRGSAuthentication.UserCallback) args[0]).onSuccess(new MRGSUser("1", "avatar"));
                    } else {
                        ((MRGSAvatarCallback) args[1]).onSuccess(Bitmap.createBitmap((int) args[2], (int) args[3], Bitmap.Config.ARGB_8888));
                    }
                    return null;
                });
        // error still holds 56 from the last save, so the wait is on path.
        new BitmapStorage().saveAvatarToFile(withAvatars, callback, 8, 8);
        // The saved file is named avatar.png and is not empty.
        File file = new File(TestGame.await(path::get));
        assertEquals("avatar.png", file.getName());
        assertTrue(file.length() > 0);
    }

    /**
     * Logs in as the user does: the test plays the browser of the WebView dialog.
     */
    private MRGSCredentials login() throws Exception {
        // The error reference is thrown away, so only credentials are returned.
        AtomicReference<MRGSCredentials> credentials = new AtomicReference<>();
        myGames.login(callback(credentials, new AtomicReference<>()));
        // The fragment appears after login returns, so the test waits for it before reaching the
        // WebView.
        TestGame.await(() -> dialog() != null);
        playBrowser(webView());
        return TestGame.await(credentials::get);
    }

    /**
     * Opens the page the WebView loaded and follows its redirects, each handed to the WebView's
     * client first, until the client takes one. The fixed https hosts are reached on the stand-in.
     */
    private void playBrowser(WebView webView) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        do {
            // The host of each https address is replaced by the server's, keeping the path and
            // query.
            HttpURLConnection page = (HttpURLConnection) new URL(url.replaceFirst("^https://[^/]+/", server.url())).openConnection();
            page.setInstanceFollowRedirects(false);
            // Every page must redirect; the walk stops when shouldOverrideUrlLoading returns true
            // for a Location.
            assertEquals(302, page.getResponseCode());
            url = page.getHeaderField("Location");
        } while (!client.shouldOverrideUrlLoading(webView, url));
    }

    /**
     * Null until the login has added the fragment under the MRGSMyGames tag.
     */
    private MyGamesLoginFragment dialog() {
        return (MyGamesLoginFragment) activity.get().getFragmentManager().findFragmentByTag("MRGSMyGames");
    }

    private WebView webView() {
        // The WebView is the first child of the dialog's content view.
        return (WebView) ((ViewGroup) dialog().getDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A new MRGSMyGames, as at the next start of the game.
     */
    private MRGSMyGames restart() throws Exception {
        // Clears the static singleton by reflection, so createInstance builds a new instance from
        // what storage holds.
        Field instance = MRGSMyGames.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The same app id, client id and KEY every time, so a restart opens the session the
        // earlier instance kept.
        return myGames = MRGSMyGames.createInstance(TestGame.APP_ID, "client-1", KEY);
    }

    private MRGSUser currentUser() throws Exception {
        AtomicReference<MRGSUser> user = new AtomicReference<>();
        // The error goes to a reference nobody reads; currentUserError does the reverse.
        myGames.getCurrentUser(userCallback(user, new AtomicReference<>()));
        return TestGame.await(user::get);
    }

    private MRGSError currentUserError() throws Exception {
        AtomicReference<MRGSError> error = new AtomicReference<>();
        myGames.getCurrentUser(userCallback(new AtomicReference<>(), error));
        return TestGame.await(error::get);
    }

    /**
     * Routes each outcome into its own reference; a caller may pass a throwaway for the side it
     * ignores.
     */
    private static MRGSAuthentication.UserCallback userCallback(AtomicReference<MRGSUser> user, AtomicReference<MRGSError> error) {
        return new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser result) {
                user.set(result);
            }

            @Override
            public void onError(MRGSError result) {
                error.set(result);
            }
        };
    }

    /**
     * Stores the login outcome in the matching reference for the caller to wait on.
     */
    private static MRGSLoginCallback callback(AtomicReference<MRGSCredentials> credentials, AtomicReference<MRGSError> error) {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials result) {
                credentials.set(result);
            }

            @Override
            public void onError(MRGSError result) {
                error.set(result);
            }
        };
    }
}
