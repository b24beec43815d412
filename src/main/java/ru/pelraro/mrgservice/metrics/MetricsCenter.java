/*
 * Collects metric events and sends them in batches. `addEvent` queues enrichment on a single
 * background thread; each enriched event is stored and then `flushIfNeed` is checked. A flush
 * empties the storage and sends the events. A flush happens when 5 or more events are pending or
 * 300 seconds have passed since the last flush. `lastSentTime` is the state shared between these
 * paths.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MetricsCenter {

    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);
    private static final int MAX_SIZE_TO_SENDING = 5;

    private static volatile MetricsCenter instance;

    private final MetricEventStorage storage;
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Starts at 0, so the first check after startup always passes the time condition.
     */
    private volatile long lastSentTime = 0;

    @NonNull
    public static MetricsCenter getInstance() {
        // Double-checked locking on the volatile field creates the instance once, using the
        // application context.
        MetricsCenter result = MetricsCenter.instance;
        if (result == null) {
            synchronized (MetricsCenter.class) {
                result = MetricsCenter.instance;
                if (result == null) {
                    MetricsCenter.instance = result = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }
        return result;
    }

    MetricsCenter(@NonNull Context context) {
        this.storage = new MetricEventStorage(context);
    }

    public void addEvent(@NonNull final MetricEvent event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MetricEventEnrichment.enrich(event, new Consumer<MetricEvent>() {
                    @Override
                    public void accept(MetricEvent metricEvent) {
                        storage.addEvent(metricEvent);
                        flushIfNeed();
                    }
                });
            }
        });
    }

    public synchronized void flushIfNeed() {
        // Example: with 2 events and `lastSentTime` 1000, a check at 1200 does nothing, while a
        // check at 1300 (1000 + 300) flushes.
        if (storage.getCount() >= MAX_SIZE_TO_SENDING
                || MRGS.timeUnix() >= (lastSentTime + MAX_TIME_TO_SENDING)) {
            flush();
        }
    }

    public void flush() {
        // Before initialization nothing is read or sent, and `lastSentTime` stays unchanged, so
        // later checks try again and events keep building up in storage.
        if (MRGService.isInitialized()) {
            lastSentTime = MRGS.timeUnix();
            // Events are removed from storage before sending, so they are not kept for another
            // attempt.
            List<MetricEvent> events = storage.readAndClear();
            if (events.size() > 0) {
                TransferManager.serviceApi().metrics(events);
            }
        }
    }
}
