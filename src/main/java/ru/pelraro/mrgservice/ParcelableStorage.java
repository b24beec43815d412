/*
 * Keeps one Parcelable value per file name in the sign-in folder. save marshals the value to
 * bytes, encodes them with the key and writes the file. load reads the file, decodes it and
 * unmarshals it with the given creator, and any failed step gives an empty Optional.
 */
package ru.pelraro.mrgservice;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.File;

import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps one Parcelable in an encrypted file of the sign-in folder
 * ({@link MRGSFileManager#getAuthPath()}).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ParcelableStorage<T extends Parcelable> {

    private final String fileName;
    private final byte[] key;
    private final Parcelable.Creator<T> creator;

    protected ParcelableStorage(@NonNull String fileName, @NonNull String encryptString,
                                @NonNull Parcelable.Creator<T> creator) {
        this.fileName = fileName;
        // The key bytes come from the platform's default charset, so the same string must give the
        // same bytes on save and on load.
        this.key = encryptString.getBytes();
        this.creator = creator;
    }

    public void save(@NonNull T value) {
        MRGSFileManager.writeFile(MRGS.encode(MRGSParcelableUtil.marshall(value), key), file().getPath());
    }

    public void clear() {
        // A delete is tried only for an existing file, so clearing an absent value logs nothing; a
        // failed delete is logged, not thrown.
        if (file().exists() && !file().delete()) {
            MRGSLog.error("ParcelableStorage cannot delete " + file());
        }
    }

    /**
     * The kept value; empty when there is none or it cannot be read with this key.
     */
    @NonNull
    public Optional<T> load() {
        byte[] data = MRGSFileManager.readFile(file());
        // A null from reading or from decoding ends in an empty value instead of an exception.
        byte[] decoded = data != null ? MRGS.decode(data, key, false) : null;
        if (decoded == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(decoded, creator));
        } catch (RuntimeException e) {
            MRGSLog.error("ParcelableStorage cannot read " + file(), e);
            return Optional.empty();
        }
    }

    private File file() {
        return new File(MRGSFileManager.getAuthPath(), fileName);
    }
}
