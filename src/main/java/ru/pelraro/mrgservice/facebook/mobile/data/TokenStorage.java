package ru.pelraro.mrgservice.facebook.mobile.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.ParcelableStorage;

/**
 * Keeps the Facebook session's token across starts, encrypted in the sign-in folder.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TokenStorage extends ParcelableStorage<Token> {

    public TokenStorage(@NonNull String encryptString) {
        // The file name is fixed; renaming it leaves previously stored sessions unread.
        super("facebook.token.dat", encryptString, Token.CREATOR);
    }
}
