/*
 * Keeps pending metric events in `SharedPreferences` as one JSON array string, with a separate
 * counter. `addEvent` reads the array, appends an event and writes both back. `readAndClear`
 * parses every entry and empties the store. Each public method locks on the instance, so a
 * read-modify-write can't interleave with another call.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGSLog;

final class MetricEventStorage {

    private static final String PREFS_NAME = "mrgs_metric_event_storage";

    private static final String KEY_EVENTS = "events";
    /**
     * Stored beside the array so `getCount` can answer without parsing the JSON.
     */
    private static final String KEY_COUNT = "count";

    private final Context context;

    MetricEventStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    @WorkerThread
    public List<MetricEvent> readAndClear() {
        synchronized (this) {
            List<MetricEvent> result = new ArrayList<>();
            JSONArray rawEventList = readEvents();
            // An entry that fails to parse is logged and skipped, but it is still removed by the
            // clear below.
            for (int i = 0; i < rawEventList.length(); i++) {
                try {
                    result.add(MetricEvent.fromJson(rawEventList.getJSONObject(i)));
                } catch (JSONException ex) {
                    MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + ex);
                }
            }
            // Clears in the same locked block as the read, so an event added concurrently can't be
            // wiped without having been returned.
            getPrefs().edit()
                    .putString(KEY_EVENTS, null)
                    .putInt(KEY_COUNT, 0)
                    .apply();
            return result;
        }
    }

    @NonNull
    private JSONArray readEvents() {
        // A missing key defaults to an empty array; unparseable text also becomes empty, and the
        // next `addEvent` overwrites it.
        String raw = getPrefs().getString(KEY_EVENTS, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @WorkerThread
    public void addEvent(@NonNull MetricEvent metricEvent) {
        synchronized (this) {
            JSONArray rawEventList = readEvents();
            try {
                // The whole array is serialised and rewritten on every add, so the cost grows with
                // the number of pending events.
                rawEventList.put(metricEvent.toJson());
                getPrefs().edit()
                        .putString(KEY_EVENTS, rawEventList.toString())
                        .putInt(KEY_COUNT, rawEventList.length())
                        .apply();
            } catch (JSONException e) {
                MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
            }
        }
    }

    @WorkerThread
    public int getCount() {
        synchronized (this) {
            return getPrefs().getInt(KEY_COUNT, 0);
        }
    }
}
