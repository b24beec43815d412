/*
 * Emptiness checks that accept null, and a join over any collection.
 */
package ru.pelraro.mrgservice.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(@Nullable String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable String string) {
        return !isEmpty(string);
    }

    /**
     * Joins the string forms of the items, separator between them.
     */
    @NonNull
    public static String join(@NonNull Collection<?> items, @NonNull String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            // A separator is added only once something has been built: ["a", "b", "c"] with ", "
            // gives "a, b, c", and an empty collection gives "".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            // A null item appends the text "null".
            builder.append(item);
        }
        return builder.toString();
    }
}
