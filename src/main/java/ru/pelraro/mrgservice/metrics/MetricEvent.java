/*
 * A metric event is a flat map of parameters that converts to and from JSON. A `Builder` starts
 * from defaults plus a metric code or id, and fields are then set on it. `build` stamps an event
 * time and wraps the builder's map. `newBuilder` and `fromJson` let stored or existing events be
 * rebuilt with extra fields.
 */
package ru.pelraro.mrgservice.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MetricEvent {

    private static final String KEY_METRIC_CODE = "metricCode";
    private static final String KEY_METRIC_ID = "metricId";
    private static final String KEY_VALUE = "value";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_EVENT_TIME = "eventTime";

    /**
     * Defaults put into every fresh builder, so a bare event has objectId 0, level 0 and value 1.
     */
    private static final int DEFAULT_OBJECT_ID = 0;
    private static final int DEFAULT_LEVEL = 0;
    private static final int DEFAULT_VALUE = 1;

    /**
     * Holds the builder's own map, not a copy, so later calls on that builder change this event
     * too.
     */
    final Map<String, Object> params;

    private MetricEvent(@NonNull Builder builder) {
        this.params = builder.params;
    }

    private MetricEvent(@NonNull JSONObject json) throws JSONException {
        this.params = new HashMap<>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // `opt` returns null for absent keys; such pairs are skipped, so the map matches the
            // JSON's present entries.
            if (key != null && value != null) {
                params.put(key, value);
            }
        }
    }

    @NonNull
    public static Builder newEvent(@NonNull String metricCode) {
        return new Builder(metricCode);
    }

    @NonNull
    public static Builder newEvent(int metricId) {
        return new Builder(metricId);
    }

    @NonNull
    static MetricEvent fromJson(@NonNull JSONObject json) throws JSONException {
        return new MetricEvent(json);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // `putOpt` skips null keys and values instead of throwing.
            json.putOpt(entry.getKey(), entry.getValue());
        }
        return json;
    }

    @NonNull
    Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private final Map<String, Object> params = new HashMap<>();

        /**
         * Example: `newEvent("x").build()` gives {metricCode: x, value: 1, level: 0, objectId: 0,
         * eventTime: now}.
         */
        private Builder() {
            params.put(KEY_VALUE, DEFAULT_VALUE);
            params.put(KEY_LEVEL, DEFAULT_LEVEL);
            params.put(KEY_OBJECT_ID, DEFAULT_OBJECT_ID);
        }

        /**
         * Copies every existing parameter, including a prior eventTime, and applies no defaults;
         * `build` then overwrites eventTime.
         */
        private Builder(@NonNull MetricEvent event) {
            this.params.putAll(event.params);
        }

        private Builder(@NonNull String metricCode) {
            this();
            params.put(KEY_METRIC_CODE, metricCode);
        }

        private Builder(int metricId) {
            this();
            params.put(KEY_METRIC_ID, metricId);
        }

        @NonNull
        public Builder setValue(int value) {
            params.put(KEY_VALUE, value);
            return this;
        }

        @NonNull
        public Builder setLevel(int level) {
            params.put(KEY_LEVEL, level);
            return this;
        }

        @NonNull
        public Builder setObjectId(int objectId) {
            params.put(KEY_OBJECT_ID, objectId);
            return this;
        }

        @NonNull
        Builder putOpt(@Nullable String key, @Nullable Object value) {
            if (key != null && value != null) {
                params.put(key, value);
            }
            return this;
        }

        @NonNull
        public MetricEvent build() {
            // Overwrites any earlier time, so an event rebuilt through `newBuilder` carries the
            // time of its last build.
            params.put(KEY_EVENT_TIME, MRGS.timeUnix());
            return new MetricEvent(this);
        }
    }
}
