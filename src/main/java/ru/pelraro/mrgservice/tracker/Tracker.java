/*
 * Buffers tracker events per endpoint and posts them in batches. trackEvent checks the event and
 * hands it to EventEnrichment. In that callback it drops the event if its UTF-8 JSON is over the
 * byte limit, appends it to the list for its normalized endpoint, and calls flushIfNeed. A flush
 * happens when that list holds 20 events or when MAX_TIME_TO_SENDING has passed since
 * lastSentTime. flush copies and clears every nonempty list, and sendSafety splits each copy into
 * chunks under the byte limit before handing them to the service API.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Tracker {
    protected static final String TAG = "MRGSTracker";
    private final static int MAX_SIZE_TO_SENDING = 20;
    /**
     * Equals 60; flushIfNeed adds it to lastSentTime and compares the sum with MRGS.timeUnix().
     */
    private final static int MAX_TIME_TO_SENDING = (int)TimeUnit.MINUTES.toSeconds(1);
    /**
     * 131070 bytes, two below 128 * 1024; canSendEvent rejects any single event above it, and
     * sendSafety uses it as the chunk limit.
     */
    private final static int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2;
    /**
     * volatile so that the unlocked read in getInstance sees a fully built Tracker.
     */
    private static volatile Tracker instance;
    /**
     * Keyed by the endpoint after TrackerUtils.fixEndpoint; lists are cleared on flush but keys
     * are never removed. The map also serves as the lock for every read and write of the lists.
     */
    private final Map<String, List<MRGSTrackerEvent>> events = new HashMap<>();
    /**
     * Starts at 0, so the first flushIfNeed call finds the time limit passed and flushes.
     */
    private long lastSentTime = 0;
    Tracker() {
    }

    @NonNull
    public static Tracker getInstance() {
        // The volatile field is read once into a local; the lock is taken only while no instance
        // exists, and the second check inside it stops two threads from each creating one.
        Tracker local = instance;
        if (local == null) {
            synchronized (Tracker.class) {
                local = instance;
                if (local == null) {
                    instance = local = new Tracker();
                }
            }
        }
        return local;
    }

    public void trackEvent(@NonNull final MRGSTrackerEvent event) {
        MRGSLog.vp("MRGSTracker trackEvent: " + event);

        // Checked despite @NonNull, which does not block null at run time; the log line above has
        // already run with the null.
        if (event == null) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event cannot be null");
            return;
        }

        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // Queuing happens only inside this callback, after enrichment; the null and endpoint
        // checks above run on the unenriched event.
        EventEnrichment.enrich(event, new Consumer<MRGSTrackerEvent>() {
            @Override
            public void accept(MRGSTrackerEvent event) {
                if (canSendEvent(event)) {
                    synchronized (events) {
                        // "events" and "/events/" share one list and therefore one request.
                        final String fixedEndpoint = TrackerUtils.fixEndpoint(event.endpoint);
                        List<MRGSTrackerEvent> eventsList = events.get(fixedEndpoint);
                        if (eventsList == null) {
                            eventsList = new ArrayList<>();
                            events.put(fixedEndpoint, eventsList);
                        }
                        eventsList.add(event);
                        // Passing the list lets a full batch trigger a flush; for example, the
                        // 20th event queued for one endpoint flushes every endpoint, not only that
                        // one.
                        flushIfNeed(eventsList);
                    }
                }
            }
        });
    }

    /**
     * Returns false when the serialized size is over the limit or when sizing throws, such as a
     * JSONException from toJson; the event is then dropped with only a log line.
     */
    private boolean canSendEvent(@NonNull MRGSTrackerEvent event) {
        int eventSize = 0;
        try {
            eventSize = TrackerUtils.getEventSize(event);
            if(eventSize > MAX_EVENTS_BODY_BYTES_SIZE) {
                MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + event.toJson());
                return false;
            }
        } catch (Throwable e) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + e);
            return false;
        }
        return true;
    }

    public void flushIfNeed() {
        // The map lock first, then the instance lock, in the order that trackEvent takes them.
        synchronized (events) {
            flushIfNeed(null);
        }
    }

    /**
     * With a null list only the time condition can fire. Synchronized on this instance; both
     * callers take the events map lock before calling it.
     */
    private synchronized void flushIfNeed(@Nullable List<MRGSTrackerEvent> events) {
        // Example: with lastSentTime 100, a call at time 159 flushes only if the list holds 20
        // events, while a call at 160 flushes regardless.
        if ((events != null && events.size() >= MAX_SIZE_TO_SENDING) || MRGS.timeUnix() >= (lastSentTime + MAX_TIME_TO_SENDING)) {
            flush();
        }
    }

    public void flush() {
        // Before initialization nothing is sent and lastSentTime is left unchanged, so queued
        // events wait for a later flush.
        if (!MRGService.isInitialized())
            return;

        synchronized (events) {
            // Stamped before the empty check, so even a flush with nothing queued restarts the
            // time window.
            lastSentTime = MRGS.timeUnix();
            // True only when no endpoint was ever seen; lists emptied by earlier flushes still
            // count as values and are skipped below.
            if (events.values().isEmpty())
                return;

            for (Map.Entry<String, List<MRGSTrackerEvent>> entry: events.entrySet()) {
                final List<MRGSTrackerEvent> values = entry.getValue();
                if (!values.isEmpty()) {
                    // A copy is sent and the live list is cleared, so the list kept in the map can
                    // take new events independently of the copy being split and sent.
                    sendSafety(entry.getKey(), new ArrayList<>(values));
                    values.clear();
                }
            }
        }
    }

    /**
     * Each chunk becomes one events(key, chunk) call, where key is the normalized endpoint.
     */
    private void sendSafety(@NonNull String key, List<MRGSTrackerEvent> values) {
        List<List<MRGSTrackerEvent>> separatedEventsList = separateEventsByBytes(values, MAX_EVENTS_BODY_BYTES_SIZE);
        for (List<MRGSTrackerEvent> events : separatedEventsList){
            TransferManager.serviceApi().events(key, events);
        }
    }

    /**
     * Greedy split in input order: a new chunk starts when the running byte sum plus the number of
     * events already in the chunk would exceed maxSize. Example with maxSize 100 and sizes 40, 40,
     * 30: 0+40 fits, 1+80 = 81 fits, and 2+110 > 100, so the third event starts a second chunk
     * with a running sum of 30. Events whose size throws are logged and left out; empty input
     * yields one empty chunk.
     */
    @NonNull
    List<List<MRGSTrackerEvent>> separateEventsByBytes(@NonNull List<MRGSTrackerEvent> events, int maxSize) {
        List<List<MRGSTrackerEvent>> separatedEventsList  = new ArrayList<>();
        List<MRGSTrackerEvent> separatedEvents = new ArrayList<>();
        separatedEventsList.add(separatedEvents);
        int currentSize = 0;
        for (MRGSTrackerEvent event : events) {
            try {
                int eventSize = TrackerUtils.getEventSize(event);
                currentSize += eventSize;
                if (separatedEvents.size() + currentSize > maxSize) {
                    currentSize = eventSize;
                    separatedEvents = new ArrayList<>();
                    separatedEventsList.add(separatedEvents);
                }
                separatedEvents.add(event);
            } catch (Throwable e) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + e);
            }
        }
        return separatedEventsList;
    }
}
