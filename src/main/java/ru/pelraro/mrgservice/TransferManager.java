/*
 * Requests wait in a static buffer whose monitor also guards the unsent list and the fields that
 * start sets. A single worker thread drains the buffer, so requests go out one at a time in buffer
 * order. Nothing is sent before start: next() returns null while client is null, and start drains
 * what waited. Persistent requests are mirrored in unsent and rewritten to storage on each change
 * until any reply arrives. Each reply or transport error goes with its action and request map to
 * MRGService.instance().transferManager.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.internal.api.ApiUtils;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MRGServiceApi;
import ru.pelraro.mrgservice.internal.api.MRGServiceApiImpl;
import ru.pelraro.mrgservice.internal.api.RequestStorage;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.utils.TransferUtils;

/**
 * The buffer of requests to the SDK server, sent one by one in the background once the SDK has
 * started. Each reply goes, with the request map, to the delegates registered for its action.
 * Persistent requests that got no reply are kept in {@link RequestStorage} for the next start.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TransferManager {

    /**
     * Key under which an entry's local params are added to the request map handed to the
     * delegates.
     */
    private static final String SENDING_PARAMS = "SENDING_PARAMS";

    /**
     * Head is the next request to send; addFirst jumps the queue, addLast waits its turn.
     */
    private static final LinkedList<Entry> buffer = new LinkedList<>();
    private static final List<HttpRequest> unsent = new ArrayList<>();
    /**
     * One thread, so sends never overlap. Each sendBuffer call queues a drain task, and a task
     * that finds the buffer already empty ends at once.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Nullable
    private static RestClient client;
    @Nullable
    private static MRGServiceApi api;
    @Nullable
    private static RequestStorage storage;

    private TransferManager() {
    }

    /**
     * Sets the transfer going for the started application: the requests kept from the last run
     * come first.
     */
    static void start(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSHost host) {
        synchronized (buffer) {
            client = new RestClient.Builder()
                    .addInterceptor(new RetryRequestInterceptor())
                    .addInterceptor(new AuthHeaderProvider(new AuthCenterImpl(appId, appSecret, host)))
                    .build();
            api = new MRGServiceApiImpl(appId, host);
            storage = new RequestStorage();
            List<HttpRequest> stored = storage.read();
            // Walking backwards with addFirst puts the stored requests at the head in their saved
            // order, e.g. stored [A, B] ahead of waiting [C] gives [A, B, C].
            for (int i = stored.size() - 1; i >= 0; i--) {
                buffer.addFirst(new Entry(stored.get(i), null));
            }
            // Stored requests count as unsent again, so they stay in storage until a reply for
            // them arrives.
            unsent.addAll(0, stored);
        }
        // Drains requests added before start, which next() held back while client was null.
        sendBuffer();
    }

    /**
     * The SDK server's API of the started application; null before the start.
     */
    public static MRGServiceApi serviceApi() {
        return api;
    }

    public static void addRequestToBuffer(@NonNull HttpRequest request) {
        addRequestToBuffer(request, null);
    }

    /**
     * Appends the request; its reply reaches the delegates with the request map that holds the
     * local sending params under "SENDING_PARAMS".
     */
    static void addRequestToBuffer(@NonNull HttpRequest request, @Nullable MRGSMap sendingParams) {
        add(new Entry(request, sendingParams), false);
    }

    /**
     * Puts the request in front of those waiting.
     */
    public static void addRequestFirst(@NonNull HttpRequest request) {
        add(new Entry(request, null), true);
    }

    /**
     * A persistent request is saved under the lock before its send is scheduled, so one that never
     * gets a reply is read back on the next start; before start, storage is null and the save is
     * skipped.
     */
    private static void add(@NonNull Entry entry, boolean first) {
        synchronized (buffer) {
            if (first) {
                buffer.addFirst(entry);
            } else {
                buffer.addLast(entry);
            }
            if (entry.request.persistent()) {
                unsent.add(entry.request);
                saveUnsent();
            }
        }
        sendBuffer();
    }

    private static void sendBuffer() {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Entry entry;
                // Loops until the buffer is empty, so one task can send many entries, including
                // ones added while it runs.
                while ((entry = next()) != null) {
                    send(entry);
                }
            }
        });
    }

    @Nullable
    private static Entry next() {
        synchronized (buffer) {
            return client != null ? buffer.pollFirst() : null;
        }
    }

    private static void send(@NonNull Entry entry) {
        // The map, not the HttpRequest, is what the delegates receive, so the local params are
        // added to it and never sent.
        MRGSMap request = TransferUtils.toMRGSMap(entry.request);
        if (entry.sendingParams != null) {
            request.put(SENDING_PARAMS, entry.sendingParams);
        }
        // A missing action becomes the text "null" through String.valueOf.
        String action = String.valueOf(request.getFromPath("params", "GET", "action"));
        HttpResponse response;
        try {
            // client is set here, since next() hands out entries only after start has built it.
            response = client.newCall(entry.request).execute();
        } catch (IOException | RuntimeException e) {
            MRGSLog.error("TransferManager: " + action + " was not sent", e);
            MRGService.instance().transferManager.uploadFailed(action, null, String.valueOf(e.getMessage()), request);
            return;
        }
        // Any reply, even an error code, counts as delivered, so the request leaves storage.
        if (entry.request.persistent()) {
            synchronized (buffer) {
                unsent.remove(entry.request);
                saveUnsent();
            }
        }
        // Only HTTP_OK counts as success; for other codes the body parsed as a JSON map and the
        // code and message go to uploadFailed.
        if (response.code() == ApiUtils.HTTP_OK) {
            MRGService.instance().transferManager.uploadFinished(action, response.body(), request);
        } else {
            MRGService.instance().transferManager.uploadFailed(action, MRGSJson.mapWithString(response.body()),
                    "code: " + response.code() + " message: " + response.message(), request);
        }
    }

    /**
     * Callers hold the buffer lock, so the list does not change while it is written.
     */
    private static void saveUnsent() {
        if (storage == null) {
            return;
        }
        try {
            storage.write(unsent);
        } catch (IOException e) {
            MRGSLog.error("TransferManager cannot keep the unsent requests", e);
        }
    }

    /**
     * A queued request with the optional local params that are added to its map under
     * SENDING_PARAMS.
     */
    private static final class Entry {
        final HttpRequest request;
        @Nullable
        final MRGSMap sendingParams;

        Entry(@NonNull HttpRequest request, @Nullable MRGSMap sendingParams) {
            this.request = request;
            this.sendingParams = sendingParams;
        }
    }
}
