package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Keeps a network's signed-in user across starts.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class UserStorage extends ParcelableStorage<MRGSUser> {

    /**
     * Private, so that only the factories choose file names.
     */
    private UserStorage(@NonNull String fileName, @NonNull String encryptString) {
        super(fileName, encryptString, MRGSUser.CREATOR);
    }

    /**
     * The file that {@link ru.pelraro.mrgservice.internal.mygames.MyGamesUtils} reads the MyGames
     * user id from.
     */
    @NonNull
    public static UserStorage createMyGamesStorage(@NonNull String encryptString) {
        // Every storage made here reads and writes this one file.
        return new UserStorage("mygames.user.dat", encryptString);
    }
}
