package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands server replies to the delegates registered for their action.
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

    private static final Map<String, List<MRGSTransferManagerDelegate>> delegates = new HashMap<>();

    private MRGSTransferManager() {
    }

    static synchronized void registerDelegate(@NonNull String action,
                                              @NonNull MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManagerDelegate> list = delegates.get(action);
        if (list == null) {
            delegates.put(action, list = new ArrayList<>());
        }
        if (!list.contains(delegate)) {
            list.add(delegate);
        }
    }
}
