/*
 * Persists MRGSAuthInfo objects through ParcelableStorage, which rebuilds them with
 * MRGSAuthInfo.CREATOR. Instances come only from the factory, which fixes the file name.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;

/**
 * Keeps a network's session tokens across starts.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AuthInfoStorage extends ParcelableStorage<MRGSAuthInfo> {

    private AuthInfoStorage(@NonNull String fileName, @NonNull String encryptString) {
        super(fileName, encryptString, MRGSAuthInfo.CREATOR);
    }

    /**
     * The encrypt string goes to ParcelableStorage unchanged.
     */
    @NonNull
    public static AuthInfoStorage createMyGamesStorage(@NonNull String encryptString) {
        return new AuthInfoStorage("mygames.token.dat", encryptString);
    }
}
