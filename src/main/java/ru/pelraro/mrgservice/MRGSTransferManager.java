package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MediaType;

/**
 * Holds the delegates of a start by action, and hands them the replies to the requests of their
 * action.
 */
public final class MRGSTransferManager {

    /**
     * Told of the replies to the requests of the action it was registered for.
     */
    public interface MRGSTransferManagerDelegate {

        /**
         * @param responseJson the server's reply
         * @param request      the request map; its "SENDING_PARAMS" hold the sender's local values
         */
        void uploadFinished(String responseJson, MRGSMap request);

        /**
         * @param error   the reply, when there was one
         * @param message what went wrong
         * @param request the request map
         */
        void uploadFailed(MRGSMap error, String message, MRGSMap request);
    }

    /**
     * Delegate lists by action, guarded by this object's lock.
     */
    private final Map<String, List<MRGSTransferManagerDelegate>> delegates = new HashMap<>();

    MRGSTransferManager() {
    }

    /**
     * Sends the parameters, as a form, to the server's action. The reply or the failure reaches
     * the delegates of the action with the request map, which holds sendingParams, values that
     * stay on the device, under "SENDING_PARAMS".
     */
    public static void sendRequest(@NonNull String action, @Nullable MRGSMap params,
                                   @Nullable MRGSMap sendingParams) {
        // Without params the form body is empty.
        String body = params != null ? MRGS.formatForHTTP(params, null) : "";
        // The action becomes the path "/action/" under the app id.
        HttpRequest request = new HttpRequest.Builder()
                .url(MRGService.getMRGSHost().makeEndpoint(MRGSApplication.instance().getAppId(), "/" + action + "/"))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, body))
                .build();
        // sendingParams go with the request but never into its body.
        TransferManager.addRequestToBuffer(request, sendingParams);
    }

    synchronized void addDelegate(@NonNull String action, @NonNull MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManagerDelegate> list = delegates.get(action);
        if (list == null) {
            delegates.put(action, list = new ArrayList<>());
        }
        // A delegate is registered once per action; a second add does nothing.
        if (!list.contains(delegate)) {
            list.add(delegate);
        }
    }

    void uploadFinished(@NonNull String action, String responseJson, @NonNull MRGSMap request) {
        // Runs on a copy and outside the lock, so a delegate may register others during its call.
        for (MRGSTransferManagerDelegate delegate : delegatesOf(action)) {
            delegate.uploadFinished(responseJson, request);
        }
    }

    void uploadFailed(@NonNull String action, @Nullable MRGSMap error, String message, @NonNull MRGSMap request) {
        for (MRGSTransferManagerDelegate delegate : delegatesOf(action)) {
            delegate.uploadFailed(error, message, request);
        }
    }

    /**
     * An action with no delegates gives an empty list, so its replies reach no one.
     */
    private synchronized List<MRGSTransferManagerDelegate> delegatesOf(@NonNull String action) {
        List<MRGSTransferManagerDelegate> list = delegates.get(action);
        return list != null ? new ArrayList<>(list) : new ArrayList<MRGSTransferManagerDelegate>();
    }
}
