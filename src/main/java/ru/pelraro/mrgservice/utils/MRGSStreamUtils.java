package ru.pelraro.mrgservice.utils;

import androidx.annotation.Nullable;

import java.io.Closeable;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    /**
     * Closes the stream, if any, and ignores the failure to do so.
     */
    public static void closeSilently(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                // Catches any Exception, not only IOException, so runtime failures from close are
                // swallowed too.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
