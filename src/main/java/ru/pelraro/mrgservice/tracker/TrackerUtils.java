/*
 * Static helpers for the tracker. They copy non-null parameters into a map, either from another
 * map or from JSON text, normalize endpoint paths, measure an event's serialized size, and split
 * event lists by that size. Tracker uses fixEndpoint to key its per-endpoint lists and
 * getEventSize for its size limit.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class TrackerUtils {
    /**
     * Puts the pair only when both key and value are non-null; a null value never removes or
     * overwrites an existing entry.
     */
    public static void optParam(@NonNull Map<String, Object> params, String key, Object value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * A null or empty source is a no-op; each entry passes through optParam, so null keys and
     * values are skipped.
     */
    public static void optParams(@NonNull Map<String, Object> withParams, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            optParam(withParams, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Parses params as a JSON object; on malformed text the error is logged and withParams stays
     * unchanged. Keys are copied one at a time, so a key whose read fails is skipped without
     * losing the others.
     */
    public static void optParams(@NonNull Map<String, Object> withParams, @Nullable String params) {
        if (MRGSStringUtils.isEmpty(params)) {
            return ;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(params);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }

        if (jsonObject == null) {
            return ;
        }

        Iterator<String> keys = jsonObject.keys();
        String key = null;

        while (keys.hasNext()) {
            key = keys.next();

            try {
                // A JSON null comes back from get as JSONObject.NULL, not Java null, so optParam
                // stores it.
                optParam(withParams, key, jsonObject.get(key));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    /**
     * Adds a leading and a trailing slash when missing: "events" and "events/" both become
     * "/events/". Null and empty strings come back unchanged.
     */
    @Nullable
    public static String fixEndpoint(@Nullable String endpoint) {
        if (MRGSStringUtils.isEmpty(endpoint)) {
            return endpoint;
        }

        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }

        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }

        return endpoint;
    }

    /**
     * Counts the UTF-8 bytes of the event's JSON text, so a non-ASCII character counts as more
     * than one byte; whatever toJson throws propagates to the caller.
     */
    public static int getEventSize(@NonNull MRGSTrackerEvent event) throws JSONException {
        return event.toJson().toString().getBytes(Charset.forName("utf-8")).length;
    }

    /**
     * Splits the same way as Tracker.separateEventsByBytes: a chunk closes when its byte sum plus
     * its event count would pass maxSize. Events that fail to size are dropped after a log line.
     */
    @NonNull
    public static List<List<MRGSTrackerEvent>> separateEventsByBytes(@NonNull List<MRGSTrackerEvent> events, int maxSize) {
        List<List<MRGSTrackerEvent>> separatedEventsList  = new ArrayList<>();
        List<MRGSTrackerEvent> separatedEvents = new ArrayList<>();
        separatedEventsList.add(separatedEvents);
        int currentSize = 0;
        for (MRGSTrackerEvent event : events) {
            try {
                int eventSize = getEventSize(event);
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
