package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object (an MRGSMap, a list, a string, a number) into bytes and back.
 */
public final class MRGSArchive {

    private MRGSArchive() {
    }

    @NonNull
    public static byte[] archivedDataWithRootObject(@NonNull Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the bytes the stream still buffers; taking the array before it could cut
        // off the end.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * The archived object, or null when the bytes hold none.
     */
    @Nullable
    public static Object unarchiveObjectWithData(@Nullable byte[] data) {
        // Null returns null without a log. Unreadable bytes are logged and also give null.
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The object comes back as whatever class was written, and the caller casts it.
            return in.readObject();
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive unarchive failed", e);
            return null;
        }
    }
}
