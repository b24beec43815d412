package ru.pelraro.mrgservice.utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.optional.Function;

public final class MRGSCollections {

    private MRGSCollections() {
    }

    /**
     * A new list holding the function's result for each item, in order.
     */
    @NonNull
    public static <T, R> List<R> map(@NonNull List<T> source, @NonNull Function<T, R> function) {
        // Pre-sized to the source. The result always has the source's length, and null results are
        // kept.
        List<R> result = new ArrayList<>(source.size());
        for (T item : source) {
            result.add(function.apply(item));
        }
        return result;
    }
}
