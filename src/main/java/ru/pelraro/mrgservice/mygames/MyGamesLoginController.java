/*
 * Runs the login page for MRGSMyGames either in an in-app web view, through MyGamesLoginFragment,
 * or in a custom tab, through CustomTabMainActivity. The static entry points pack app id, app
 * name, client id, locale, source and a LoginResultReceiver into a Bundle, from which a controller
 * is later built together with a WebViewInterface. getUrl gives the authorize URL, and each URL
 * offered to shouldOverrideUrlLoading is checked for the success redirect, whose query is parsed
 * into an MRGSAuthInfo or an MRGSError. Every outcome, including a cancel through dismiss, travels
 * back through the receiver, which calls the original MRGSLoginCallback on the main thread.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MyGamesLoginController implements WebViewController {

    private final static String BASE_URL = "https://account.my.games/oauth2/";
    private final static String BASE_REDIRECT = "https://%spub/mygamesauth.php?mrgs_id=%s";
    private final static String BASE_LOGIN_SUCCESS_REDIRECT = "%s://%spub/mygamesloginsuccess.php";
    private final static String MY_GMS_SCHEME_PREFIX = "mygms-";
    private final static String HTTPS_SCHEME = "https";
    private final static String EXCLUDED_SOCIALS = "&signup_exclude=fb,g";

    private final static String EXTRA_LOCALE = "locale";
    private final static String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    private final static String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    /**
     * Result code written by both send methods and checked by LoginResultReceiver; results sent
     * with any other code are ignored.
     */
    private final static int LOGIN_RESULT = 1233123;

    /**
     * Bundle keys shared by the static factories, the constructor and saveStateToBundle; writer
     * and reader must use the same ones.
     */
    private final static String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private final static String APP_ID_KEY = "APP_ID_KEY";
    private final static String APP_NAME_KEY = "APP_NAME_KEY";
    private final static String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private final static String CLIENT_SOURCE_KEY = "CLIENT_SOURCE";

    /**
     * The source selects the success redirect scheme, the support_scheme flag and the
     * web-view-only URL parameters; the constructor assumes WEB_VIEW_SOURCE when none is given.
     */
    private final static String WEB_VIEW_SOURCE = "WEB_VIEW";
    private final static String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";

    private final String redirectUrl;
    private final String source;
    /**
     * Weak so the controller does not keep a dismissed view alive; close does nothing once it has
     * been collected.
     */
    private final WeakReference<WebViewInterface> webView;
    /**
     * Being Parcelable, the receiver travels inside the Bundle, so the result reaches the callback
     * even when the login runs in a separate activity.
     */
    private final ResultReceiver resultReceiver;
    private final String clientId;
    private final String appId;
    @Nullable
    private final String appName;
    /**
     * Random per controller; sent in the URL and required back unchanged in the redirect, so a
     * response produced for another request is rejected.
     */
    private final String state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
    private final String loginSuccessRedirect;
    private final String locale;

    public static void loginInChromeTabs(@NonNull final Activity activity,
                                         @NonNull final String appId,
                                         @NonNull final String clientId,
                                         @Nullable final String locale,
                                         @NonNull final MRGSLoginCallback callback) {
        // CustomTabMainActivity gets all login parameters through the single EXTRA_PARAMS bundle.
        activity.startActivity(createChromeTabsLoginIntent(
                activity,
                appId,
                MRGSApplication.instance().getApplicationBundleName(),
                clientId,
                locale,
                callback)
        );
    }

    @NonNull
    private static Intent createChromeTabsLoginIntent(@NonNull final Activity activity,
                                                      @NonNull final String appId,
                                                      @Nullable final String appName,
                                                      @NonNull final String clientId,
                                                      @Nullable final String locale,
                                                      @NonNull final MRGSLoginCallback callback) {
        final Bundle params = new Bundle();
        final LoginResultReceiver receiver = new LoginResultReceiver(callback);
        params.putParcelable(LOGIN_RESULT_RECEIVER_KEY, receiver);
        params.putString(APP_ID_KEY, appId);
        params.putString(APP_NAME_KEY, appName);
        params.putString(CLIENT_ID_KEY, clientId);
        params.putString(EXTRA_LOCALE, locale);
        params.putString(CLIENT_SOURCE_KEY, CHROME_TABS_SOURCE);
        final Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, params);
        return intent;
    }

    public static void loginInWebView(@NonNull final Activity activity,
                                      @NonNull final String appId,
                                      @NonNull final String clientId,
                                      @Nullable final String locale,
                                      @NonNull final MRGSLoginCallback callback) {
        // The fragment receives the same parameters as the custom tab path, only with
        // WEB_VIEW_SOURCE as the source.
        createLoginFragment(
                appId,
                MRGSApplication.instance().getApplicationBundleName(),
                clientId,
                locale,
                callback
        ).show(activity.getFragmentManager(), "MRGSMyGames");
    }

    private static MyGamesLoginFragment createLoginFragment(@NonNull final String appId,
                                                            @Nullable final String appName,
                                                            @NonNull final String clientId,
                                                            @Nullable final String locale,
                                                            @NonNull final MRGSLoginCallback callback) {
        final MyGamesLoginFragment fragment = new MyGamesLoginFragment();
        final LoginResultReceiver receiver = new LoginResultReceiver(callback);
        final Bundle params = new Bundle();

        params.putParcelable(LOGIN_RESULT_RECEIVER_KEY, receiver);
        params.putString(APP_ID_KEY, appId);
        params.putString(APP_NAME_KEY, appName);
        params.putString(CLIENT_ID_KEY, clientId);
        params.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        params.putString(EXTRA_LOCALE, locale);

        fragment.setArguments(params);
        return fragment;
    }

    public MyGamesLoginController(final WebViewInterface webView, final Bundle params) {
        this.webView = new WeakReference<>(webView);
        this.resultReceiver = params.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = params.getString(CLIENT_ID_KEY);
        this.appId = params.getString(APP_ID_KEY);
        // A missing app name or locale stays null, and createUrlPath then leaves out client_name
        // or lang.
        this.appName = params.getString(APP_NAME_KEY, null);
        this.redirectUrl = String.format(BASE_REDIRECT, MRGService.getMRGSHost().getHost(), appId);
        this.locale = params.getString(EXTRA_LOCALE, null);
        this.source = params.getString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        // The web view gets an https success redirect on the MRGS host; a custom tab gets the same
        // path under a scheme built from the package, e.g. package a.b gives the scheme mygms-a.b.
        if (WEB_VIEW_SOURCE.equals(source)) {
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, HTTPS_SCHEME, MRGService.getMRGSHost().getHost());
        } else {
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, MY_GMS_SCHEME_PREFIX + MRGService.getAppContext().getPackageName(), MRGService.getMRGSHost().getHost());
        }
    }

    //region WebViewController

    @Override
    public boolean shouldOverrideUrlLoading(final String url) {
        // Only the success redirect is intercepted, by prefix, so any query after it is accepted;
        // every parse outcome is sent, the view is closed, and true stops the page from loading
        // it.
        if (url.startsWith(loginSuccessRedirect)) {
            try {
                sendLoginResultToReceiver(tryParseResult(url));
            } catch (ParseException e) {
                sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_API, e.getMessage()));
            }
            close();
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: error parameter, state present, state matching, access token, refresh
     * token, expires_in above zero; the first failure becomes a ParseException whose message ends
     * up as the ERROR_API description.
     */
    private MRGSAuthInfo tryParseResult(final String url) throws ParseException {
        final Bundle values = Utility.parseResponseUri(url);
        final String error = values.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }
        final String state = values.getString("state");
        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        }

        if (!state.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", state, this.state), 0);
        }

        final String accessToken = values.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        final String refreshToken = values.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in defaults to "0" and so fails the check below.
        final int expiresIn = Integer.parseInt(values.getString("expires_in", "0"));
        if (expiresIn <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }
        // Expiry is stored as an absolute time: with timeUnix 1000 and expires_in 3600 the
        // expiration date is 4600, which MRGSMyGames compares with the clock.
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, accessToken, refreshToken, MRGS.timeUnix() + expiresIn);
    }

    @Override
    public String getUrl() {
        return createUrlPath();
    }

    private String createUrlPath() {
        String redirect = redirectUrl;
        // support_scheme is added to the redirect before it is URL-encoded, so it is part of
        // redirect_uri, not a parameter of the authorize URL; a custom tab gets 1, a web view 0.
        redirect += "&support_scheme=" + ((CHROME_TABS_SOURCE.equals(source)) ? "1" : "0");
        String url = String.format(
                Locale.US,
                "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                BASE_URL,
                clientId,
                Utility.encodeUrl(redirect),
                state
        );
        // client_name and lang are appended without encoding.
        if (MRGSStringUtils.isNotEmpty(appName)) {
            url += "&client_name=" + appName;
        }
        if (locale != null) {
            url += "&lang=" + locale;
        }
        // Only the web view source gets disable_popup and EXCLUDED_SOCIALS.
        if (WEB_VIEW_SOURCE.equals(source)) {
            url += "&disable_popup=1";
            url += EXCLUDED_SOCIALS;
        }
        return url;
    }

    @Override
    public void dismiss() {
        //отправляем в приемник что юзер отменил логин
        sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
    }

    @Override
    public void saveStateToBundle(final Bundle params) {
        params.putString(APP_ID_KEY, appId);
        params.putString(APP_NAME_KEY, appName);
        params.putString(CLIENT_ID_KEY, clientId);
        params.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        params.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
    }

    //endregion

    void dismissWithError(final String description) {
        // Reports a failure with the given description as ERROR_API through the same receiver as a
        // normal result.
        sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_API, description));
    }

    private void close() {
        final WebViewInterface webView = this.webView.get();
        if (webView != null) {
            webView.dismiss();
        }
    }

    /**
     * The error goes under LOGIN_ERROR_KEY; a null error sends an empty bundle, which the receiver
     * treats as a user cancel.
     */
    private void sendLoginResultToReceiver(final MRGSError error) {
        final Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable(LOGIN_ERROR_KEY, error);
        }
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    /**
     * The token goes under LOGIN_RESPONSE_KEY; its presence is what the receiver counts as
     * success.
     */
    private void sendLoginResultToReceiver(final MRGSAuthInfo authInfo) {
        final Bundle bundle = new Bundle();
        if (authInfo != null) {
            bundle.putParcelable(LOGIN_RESPONSE_KEY, authInfo);
        }
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            // Main-looper handler, so onReceiveResult and the callback it calls run on the UI
            // thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // The credentials carry only the token; MRGSMyGames fetches the user afterwards. A
            // token wins over an error, and an empty bundle means the user canceled.
            if (resultCode == LOGIN_RESULT) {
                final MRGSAuthInfo token = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                credentials.setAuthInfo(token);

                if (token != null) {
                    callback.onSuccess(credentials);
                } else {
                    final MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login"));
                    }
                }
            }
        }
    }
}
