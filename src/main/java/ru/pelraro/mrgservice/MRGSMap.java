package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * A map of JSON-like values: nested objects are MRGSMap, arrays are MRGSList.
 */
public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    @Nullable
    public Object valueForKey(Object key) {
        return get(key);
    }

    @Nullable
    public Object objectForKey(Object key) {
        return get(key);
    }

    /**
     * The value under the key, or the default when there is none; the value is returned as it is
     * stored, so the caller's type must match it.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object value = get(key);
        // A stored null counts as missing. A value of another type fails with ClassCastException
        // where the caller uses it, not here.
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Follows the keys through nested maps; null when a step is missing or is not a map.
     */
    @Nullable
    public Object getFromPath(Object... path) {
        // With no keys, the map itself is returned.
        Object current = this;
        for (Object key : path) {
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            // A missing key gives null, which ends the walk at the next key.
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }

    @NonNull
    public String asJsonString() {
        return MRGSJson.toJson(this).toString();
    }
}
