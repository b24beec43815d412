/*
 * Runs the Facebook game request dialog from start to callback. requestWithChromeTabs packs the
 * app id, title, message, single-recipient flag and suggested friends into a bundle and starts the
 * Custom Tab activity, which builds this controller from that same bundle. getUrl turns the bundle
 * into the apprequests address, and once the browser returns to the redirect address, parseResult
 * reads the recipients out of it. The receiver made at start runs on the main thread and hands the
 * recipient list or the error to the game's callback.
 */
package ru.pelraro.mrgservice.facebook.mobile.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.api.GraphRequest;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * The Facebook game request dialog in a Custom Tab: the user picks the friends to invite (the
 * recommended ones offered first), and the redirect gives the request id and its recipients.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GameRequestController extends DialogController {

    private static final String DIALOG_URL = "https://www.facebook.com/" + GraphRequest.GRAPH_API_VERSION + "/dialog/apprequests";
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String SINGLE_RECIPIENT_KEY = "SINGLE_RECIPIENT_KEY";
    private static final String FRIENDS_KEY = "FRIENDS_KEY";
    private static final String RECIPIENTS_KEY = "REQUEST_RESPONSE";

    public static void requestWithChromeTabs(@NonNull Activity activity, String title, String message,
                                             boolean singleRecipient, @NonNull List<String> recommendedFriends,
                                             @NonNull final MRGSSocial.GameRequestResultCallback callback) {
        Bundle params = new Bundle();
        // This flag makes FacebookCustomTabActivity create a GameRequestController instead of a
        // LoginController.
        params.putBoolean(FacebookCustomTabActivity.GAME_REQUEST_KEY, true);
        params.putString(APP_ID_KEY, MRGSFacebook.getInstance().getAppSettings().getAppId());
        params.putString(TITLE_KEY, title);
        params.putString(MESSAGE_KEY, message);
        params.putBoolean(SINGLE_RECIPIENT_KEY, singleRecipient);
        // Copied into an ArrayList because that is the list type a Bundle stores.
        params.putStringArrayList(FRIENDS_KEY, new ArrayList<>(recommendedFriends));
        start(activity, params, new Receiver() {
            @Override
            void onSuccess(@NonNull Bundle result) {
                // This is the list parseResult stored under RECIPIENTS_KEY; it is empty when the
                // redirect names no recipients.
                callback.onSuccess(result.getStringArrayList(RECIPIENTS_KEY));
            }

            @Override
            void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    GameRequestController(@NonNull WebViewInterface view, @NonNull Bundle params) {
        super(view, params);
    }

    @Override
    public String getUrl() {
        // The redirect address, title and message are URL-encoded, while the app id is inserted as
        // it is.
        String url = String.format(Locale.US, "%s?app_id=%s&redirect_uri=%s&title=%s&message=%s",
                DIALOG_URL, params.getString(APP_ID_KEY), Utility.encodeUrl(redirectUri()),
                Utility.encodeUrl(params.getString(TITLE_KEY)), Utility.encodeUrl(params.getString(MESSAGE_KEY)));
        List<String> friends = params.getStringArrayList(FRIENDS_KEY);
        // An empty list adds no suggestions parameter at all. Friends "1" and "2" add
        // "&suggestions=" followed by the encoded form of "1,2".
        if (!friends.isEmpty()) {
            url += "&suggestions=" + Utility.encodeUrl(MRGSStringUtils.join(friends, ","));
        }
        // max_recipients=1 lets the user pick only one friend.
        return params.getBoolean(SINGLE_RECIPIENT_KEY) ? url + "&max_recipients=1" : url;
    }

    /**
     * From request and to[0], to[1], ..., or error_message.
     */
    @NonNull
    @Override
    Bundle parseResult(@NonNull Bundle values) {
        // An error message counts as failure even when a request id is also present, and so does a
        // missing or empty request id. The fixed text is used only when no error_message came
        // back.
        if (MRGSStringUtils.isNotEmpty(values.getString("error_message")) || MRGSStringUtils.isEmpty(values.getString("request"))) {
            return error(MRGSAuthenticationModule.ERROR_API, values.getString("error_message", "Can not find request in response"));
        }
        ArrayList<String> recipients = new ArrayList<>();
        // Indexes are read upward from 0 and stop at the first gap, so to[0], to[1] and to[3] give
        // two recipients.
        for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
            recipients.add(values.getString("to[" + i + "]"));
        }
        Bundle result = new Bundle();
        result.putStringArrayList(RECIPIENTS_KEY, recipients);
        return result;
    }
}
