/*
 * Gives the MyGames requests one shared path: post() sends the params as a form on a background
 * thread, and the subclass's onReply or onError runs on that thread with the outcome. Subclasses
 * build the params and keep their callback in a field; this class handles the transport, the
 * status check and JSON decoding. Exceptions other than IOException and JSONException are not
 * caught here.
 */
package ru.pelraro.mrgservice.mygames.request;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.internal.api.ApiUtils;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;

/**
 * A form posted in the background to a MyGames page of the SDK server, which answers with a JSON
 * object. The reply or the error is handled on that background thread: 57 when the server cannot
 * be reached, 55 for any other failure.
 */
abstract class MyGamesRequest {

    void post(@NonNull final String url, @NonNull final MRGSMap params) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = new RestClient().newCall(new HttpRequest.Builder().url(url)
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(params, null)))
                            .build()).execute();
                } catch (IOException e) {
                    // Only a transport failure lands here; a reply that arrives with a bad status
                    // is handled below.
                    onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
                    return;
                }
                // Any code other than ApiUtils.HTTP_OK is an error; for example 404 with message
                // "Not Found" gives "HTTP 404 Not Found".
                if (response.code() != ApiUtils.HTTP_OK) {
                    onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "HTTP " + response.code() + " " + response.message()));
                    return;
                }
                try {
                    // A JSONException from parsing the body, or from onReply reading a missing
                    // field, ends as the decode error below.
                    onReply(new JSONObject(response.body()));
                } catch (JSONException e) {
                    onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, "Can not decode response: " + e.getMessage()));
                }
            }
        });
    }

    abstract void onReply(@NonNull JSONObject reply) throws JSONException;

    abstract void onError(@NonNull MRGSError error);
}
