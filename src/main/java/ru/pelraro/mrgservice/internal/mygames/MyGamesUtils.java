/*
 * Reads a user id from an encrypted file in the auth directory. `load` reads the file, decodes it
 * with a key from `MRGSDefine`, and unmarshals the result into a `MyGamesUser` parcelable.
 * `retrieveUserId` wraps that chain and turns every failure into null.
 */
package ru.pelraro.mrgservice.internal.mygames;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MyGamesUtils {

    private static final String MYGAMES = "mygames.user.dat";

    /**
     * Key bytes passed to `MRGS.decode`, computed once when the class loads.
     */
    private static final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    /**
     * Catches any `Throwable`, so callers only ever see an id or null, never an exception.
     */
    @Nullable
    public static String retrieveUserId() {
        String result = null;
        try {
             MyGamesUser data = load();
             if (data != null) {
                 result = data.userId;
             }
        } catch (Throwable th) { /* ignore */ }
        return result;
    }

    @Nullable
    private static MyGamesUser load() {
        File auth = new File(MRGSFileManager.getAuthPath());
        File file = new File(auth, MyGamesUtils.MYGAMES);
        byte[] encryptedData = MRGSFileManager.readFile(file);
        if (encryptedData == null) return null;

        // Проводим расшифровку
        byte[] decryptedData = MRGS.decode(encryptedData, encryptString.getBytes(), false);
        if (decryptedData == null) return null;

        MyGamesUser result = null;
        try {
            result = MRGSParcelableUtil.unmarshall(decryptedData, MyGamesUser.CREATOR);
        } catch (Exception ignored) { }

        return result;
    }

}
