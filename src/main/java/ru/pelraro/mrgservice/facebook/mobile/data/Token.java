/*
 * Holds a Facebook access token with its absolute expiry in Unix seconds, the scopes granted to it
 * and its gaming flag, and carries them as a Parcelable so the token can be stored and passed back
 * from the login dialog. The login controller builds it from the redirect, refresh swaps in an
 * extended token, and isValid checks it against the current time.
 */
package ru.pelraro.mrgservice.facebook.mobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * A Facebook access token: its expiry (Unix seconds), the permissions granted to it, and whether
 * it came from a gaming login, whose Graph calls go to the gaming host.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Token implements Parcelable {

    private String accessToken;
    private long expireDate;
    private final boolean gameLogin;
    private ArrayList<String> grantedScope = new ArrayList<>();

    public Token(@NonNull String accessToken, long expireDate, boolean gameLogin) {
        this.accessToken = accessToken;
        this.expireDate = expireDate;
        this.gameLogin = gameLogin;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them (string, long, int flag,
     * string list); changing one order without the other garbles restored tokens.
     */
    protected Token(Parcel in) {
        accessToken = in.readString();
        expireDate = in.readLong();
        gameLogin = in.readInt() != 0;
        grantedScope = in.createStringArrayList();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public boolean isGameLogin() {
        return gameLogin;
    }

    public boolean isValid() {
        // Expiry must lie strictly after now: a token expiring at 1000, checked at time 1000, is
        // already invalid.
        return MRGSStringUtils.isNotEmpty(accessToken) && expireDate > MRGS.timeUnix();
    }

    @NonNull
    public List<String> getGrantedScope() {
        return grantedScope;
    }

    public boolean hasScope(String scope) {
        return grantedScope.contains(scope);
    }

    public void updateGrantedPermissions(@NonNull List<String> permissions) {
        // Replaces the scopes rather than merging them, and keeps its own copy of the list.
        grantedScope = new ArrayList<>(permissions);
    }

    /**
     * Takes the new token and lifetime of a token-extension reply (access_token, expires_in).
     */
    public void refresh(@NonNull MRGSMap response) {
        Object token = response.get("access_token");
        Object expiresIn = response.get("expires_in");
        // A reply without both fields, or with the wrong types, leaves the token untouched. With
        // expires_in 5184000 at time 1000, the new expiry is 5185000.
        if (token instanceof String && expiresIn instanceof Number) {
            accessToken = (String) token;
            expireDate = MRGS.timeUnix() + ((Number) expiresIn).longValue();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeLong(expireDate);
        // Stored as 1 or 0 and read back as true for any non-zero value.
        dest.writeInt(gameLogin ? 1 : 0);
        dest.writeStringList(grantedScope);
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
