/*
 * Runs the Facebook login dialog and turns its redirect into a Token. loginInChromeTabs reads the
 * app id and comma-joined permissions from the Facebook settings, adds a random state and starts
 * the Custom Tab activity, which builds this controller from that bundle. getUrl asks for the
 * token and its granted scopes in the redirect. parseResult checks the redirect for an error, a
 * matching state and a token before building the Token. The receiver runs on the main thread and
 * passes the Token or the error to the FacebookLogin callback.
 */
package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Arrays;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.api.GraphRequest;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.facebook.mobile.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * The Facebook login dialog (OAuth, implicit grant) in a Custom Tab: it asks for the app's
 * permissions ({@link AppSettings}) and gives the access token of the redirect's fragment.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LoginController extends DialogController {

    private static final String DIALOG_URL = "https://www.facebook.com/" + GraphRequest.GRAPH_API_VERSION + "/dialog/oauth";
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String SCOPE_KEY = "SCOPE_KEY";
    private static final String STATE_KEY = "STATE_KEY";
    /**
     * parseResult stores the parcelled Token under this key, and the receiver reads it back from
     * the same key.
     */
    private static final String TOKEN_KEY = "LOGIN_RESPONSE";

    public static void loginInChromeTabs(@NonNull Activity activity, @NonNull final FacebookLogin callback) {
        // The permissions are read at this moment, so any added later take effect only on the next
        // login.
        AppSettings settings = MRGSFacebook.getInstance().getAppSettings();
        Bundle params = new Bundle();
        params.putString(APP_ID_KEY, settings.getAppId());
        params.putString(SCOPE_KEY, settings.getPermissions());
        // The state travels with the dialog and must come back unchanged.
        params.putString(STATE_KEY, String.valueOf(MRGS.random(0, Integer.MAX_VALUE)));
        start(activity, params, new Receiver() {
            @Override
            void onSuccess(@NonNull Bundle result) {
                callback.onSuccess(result.<Token>getParcelable(TOKEN_KEY));
            }

            @Override
            void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    LoginController(@NonNull WebViewInterface view, @NonNull Bundle params) {
        super(view, params);
    }

    @Override
    public String getUrl() {
        // The response type asks for both the token and the granted scopes. The state goes in
        // unencoded because it is only digits.
        String url = String.format(Locale.US, "%s?client_id=%s&redirect_uri=%s&response_type=token,granted_scopes&state=%s",
                DIALOG_URL, params.getString(APP_ID_KEY), Utility.encodeUrl(redirectUri()), params.getString(STATE_KEY));
        String scope = params.getString(SCOPE_KEY);
        // With no permissions, the scope parameter is left off.
        return MRGSStringUtils.isEmpty(scope) ? url : url + "&scope=" + Utility.encodeUrl(scope);
    }

    /**
     * From access_token, expires_in (seconds), granted_scopes, state and graph_domain ("gaming"
     * for a gaming login), or error and error_description.
     */
    @NonNull
    @Override
    Bundle parseResult(@NonNull Bundle values) {
        String accessToken = values.getString("access_token");
        // An error is checked first, and its message prefers error_description over the bare error
        // code. Next, the state must equal the one sent, or the reply is rejected before the token
        // is looked at.
        if (MRGSStringUtils.isNotEmpty(values.getString("error"))) {
            return error(MRGSAuthenticationModule.ERROR_API, values.getString("error_description", values.getString("error")));
        } else if (!params.getString(STATE_KEY).equals(values.getString("state"))) {
            return error(MRGSAuthenticationModule.ERROR_API, "State does not match");
        } else if (MRGSStringUtils.isEmpty(accessToken)) {
            return error(MRGSAuthenticationModule.ERROR_API, "Can not find access token in response");
        }
        // A missing expires_in counts as 0, so the token expires at once and isValid is false.
        // With expires_in "5183999" at time 1000000, the expiry is 6183999.
        long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
        // Only a graph_domain of exactly "gaming" marks the token as a gaming login.
        Token token = new Token(accessToken, MRGS.timeUnix() + expiresIn, "gaming".equals(values.getString("graph_domain")));
        // A missing granted_scopes splits "" into a list holding one empty string;
        // "email,public_profile" gives two scopes.
        token.updateGrantedPermissions(Arrays.asList(values.getString("granted_scopes", "").split(",")));
        Bundle result = new Bundle();
        result.putParcelable(TOKEN_KEY, token);
        return result;
    }
}
