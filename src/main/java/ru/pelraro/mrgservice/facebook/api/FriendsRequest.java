/*
 * Fetches the user's friends from me/friends and delivers them as MRGSUser objects.
 * GraphRequest.execute does the GET and the JSON parse in the background, and parseFriends
 * converts the "data" array inside that runnable. Both the resulting list and any error are then
 * reposted through MRGSThreadUtil.invokeInUiThread before they reach the FriendsRequestCallback.
 */
package ru.pelraro.mrgservice.facebook.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.internal.Utility;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FriendsRequest extends GraphRequest {

    public FriendsRequest(@NonNull Token token) {
        super(token, "me/friends");
    }

    /**
     * Each element of "data" must be a map, which parseUserInfo reads using the token's game-login
     * flag. A missing "data" key yields the immutable Collections.emptyList, so callers must not
     * add to it.
     */
    private List<MRGSUser> parseFriends(@NonNull MRGSMap data) {
        MRGSList friendsData = (MRGSList) data.get("data");

        if (friendsData != null) {
            // Sized to the array length; an empty array gives an empty list that can still be
            // modified.
            ArrayList<MRGSUser> result = new ArrayList<>(friendsData.size());
            for (Object aFriendsData : friendsData) {
                MRGSMap friendData = (MRGSMap) aFriendsData;
                result.add(Utility.parseUserInfo(friendData, token.isGameLogin()));
            }

            return result;
        } else {
            return Collections.emptyList();
        }
    }

    public void execute(@NonNull final FriendsRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap result) {
                // Parsing happens before the repost, so the UI-thread runnable only captures the
                // finished list.
                final List<MRGSUser> friends = parseFriends(result);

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
        }, MRGSRestClient.RequestMethod.GET);
    }

    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }
}
