/*
 * Base type for events that collect parameters into a shared map. The typed `putParam` overloads
 * and the map overload all go through `putParamInternal`.
 */
package ru.pelraro.mrgservice.metrics;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

abstract class Event {

    /**
     * A `HashMap`, so putting a key again replaces its earlier value.
     */
    protected final Map<String, Object> params = new HashMap<>();

    protected void putParam(@NonNull String key, @NonNull String value) {
        putParamInternal(key, value);
    }

    protected void putParam(@NonNull String key, int value) {
        putParamInternal(key, value);
    }

    protected void putParam(@NonNull String key, float value) {
        putParamInternal(key, value);
    }

    protected void putParam(@NonNull Map<String, Object> params) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            putParamInternal(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Null keys or values are dropped without error; in the map overload only those entries are
     * skipped.
     */
    private void putParamInternal(String key, Object value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

}
