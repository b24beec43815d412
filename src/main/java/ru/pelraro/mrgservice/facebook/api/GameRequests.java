/*
 * Reads pending app requests from me/apprequests and hands the raw "data" array, unconverted, to a
 * MRGSSocial.GameRequestCallback. The GET runs in GraphRequest's background runnable, and success
 * and error are both reposted through MRGSThreadUtil.invokeInUiThread.
 */
package ru.pelraro.mrgservice.facebook.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GameRequests extends GraphRequest {

    public GameRequests(@NonNull Token token) {
        super(token, "me/apprequests");
    }

    public void execute(@NonNull final MRGSSocial.GameRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap result) {
                // Extracted before the repost, so the UI-thread runnable captures a ready,
                // non-null list.
                final MRGSList requests = getRequestsFromResponse(result);

                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(requests);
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
        }, MRGSRestClient.RequestMethod.GET);
    }

    @NonNull
    private MRGSList getRequestsFromResponse(MRGSMap response) {
        // Never returns null: a null response and a missing "data" key both give a new empty
        // MRGSList, so the callback always receives a list it can iterate.
        if (response != null) {
            MRGSList requests = (MRGSList) response.get("data");
            return requests == null ? new MRGSList() : requests;
        } else {
            return new MRGSList();
        }
    }

}
