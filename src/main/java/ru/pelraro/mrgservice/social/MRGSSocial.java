package ru.pelraro.mrgservice.social;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;

/**
 * What a social network offers beside sign-in: users, friends and game requests. Results come on
 * the UI thread.
 */
public interface MRGSSocial {

    /**
     * The result goes to the same UserCallback type that sign-in uses.
     */
    void getUserWithId(String id, MRGSAuthentication.UserCallback callback);

    /**
     * The known users of the given ids, in their order; unknown ids are left out.
     */
    void getUsersWithId(List<String> ids, FriendsCallback callback);

    void getFriends(FriendsCallback callback);

    void sendGameRequest(String title, String message, boolean singleRecipient, GameRequestResultCallback callback);

    void sendGameRequest(String title, String message, boolean singleRecipient, List<String> recommendedFriends,
                         GameRequestResultCallback callback);

    /**
     * The game requests the user has received, each as the network gives it.
     */
    void getGameRequests(GameRequestCallback callback);

    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);

    /**
     * Shared by getFriends and getUsersWithId.
     */
    interface FriendsCallback {
        /**
         * Called on the UI thread, as with every callback here.
         */
        void onSuccess(List<MRGSUser> users);

        void onError(MRGSError error);
    }

    /**
     * Gets the ids of the users the request went to.
     */
    interface GameRequestResultCallback {
        void onSuccess(List<String> recipients);

        void onError(MRGSError error);
    }

    interface GameRequestCallback {
        /**
         * Each entry is in the network's own shape. Nothing is converted to MRGSUser.
         */
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
