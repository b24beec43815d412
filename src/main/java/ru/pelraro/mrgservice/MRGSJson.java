package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Turns JSON text into MRGSMap and MRGSList and back.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * The JSON object as a map, or null when the text is not a JSON object.
     */
    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            // Text that parses but is not an object, such as "[1]", also gives null.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The JSON array as a list, or null when the text is not a JSON array.
     */
    @Nullable
    public static MRGSList listWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            // Text that parses but is not an array, such as "{}", also gives null.
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The string under the key, or "" when it is absent or null.
     */
    @NonNull
    public static String optString(@NonNull JSONObject object, @NonNull String key) {
        // The isNull check turns a JSON null into "" rather than the text "null". Non-string
        // values come back as their text; for example, 5 gives "5".
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    @NonNull
    static MRGSMap toMap(@NonNull JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays convert recursively, and a JSON null becomes a null value.
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    @NonNull
    static MRGSList toList(@NonNull JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    @Nullable
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Numbers, booleans and strings pass through as org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The JSON form of a map, a list or a plain value.
     */
    public static Object toJson(@Nullable Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys become text, so a null key becomes "null", and keys with the same text
                    // overwrite earlier ones.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException ignored) {
                    // Only a NaN or infinite number is refused; it is left out.
                }
            }
            return object;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                // A null item becomes JSONObject.NULL, so the array keeps its length.
                array.put(toJson(item));
            }
            return array;
        }
        // A null becomes JSONObject.NULL because JSONObject.put with a plain null removes the key
        // instead of writing a JSON null.
        return value == null ? JSONObject.NULL : value;
    }
}
