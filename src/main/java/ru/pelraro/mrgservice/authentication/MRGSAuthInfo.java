/*
 * Holds one network's session tokens as fixed fields, except the granted scopes, which can be
 * replaced. writeToParcel and the Parcel constructor use the same field order (network name,
 * access token, secret, expiry, scopes), and the two must change together. toBundle leaves the
 * token secret out.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A network's session tokens: the access token, the token secret (MyGames keeps its refresh token
 * there) and the expiry in Unix seconds.
 */
public class MRGSAuthInfo implements Parcelable {

    private final MRGSAuthenticationNetwork network;
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;
    /**
     * Empty until set; the setter stores a copy, so later changes to the caller's collection do
     * not reach it.
     */
    private ArrayList<String> grantedScopes = new ArrayList<>();

    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String accessToken, String tokenSecret, long expirationDate) {
        this.network = network;
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
        this.expirationDate = expirationDate;
    }

    protected MRGSAuthInfo(Parcel in) {
        // valueOf throws for a null name or a name that matches no constant, e.g. a parcel written
        // before a constant was renamed.
        this.network = MRGSAuthenticationNetwork.valueOf(in.readString());
        this.accessToken = in.readString();
        this.tokenSecret = in.readString();
        this.expirationDate = in.readLong();
        // Read last because writeToParcel writes the scopes last.
        this.grantedScopes = in.createStringArrayList();
    }

    public String accessToken() {
        return accessToken;
    }

    public String tokenSecret() {
        return tokenSecret;
    }

    /**
     * Unix seconds.
     */
    public long expirationDate() {
        return expirationDate;
    }

    public void setGrantedScopes(@NonNull Collection<String> grantedScopes) {
        this.grantedScopes = new ArrayList<>(grantedScopes);
    }

    /**
     * The session as the SDK reports it with the user's info.
     */
    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("network", network.name());
        bundle.putString("accessToken", accessToken);
        bundle.putLong("expirationDate", expirationDate);
        // The bundle has the network, access token, expiry and scopes but not the token secret.
        bundle.putStringArrayList("grantedScopes", grantedScopes);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The network is written by name, so a parcel can be read back only while that constant
        // exists.
        dest.writeString(network.name());
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
    }

    /**
     * Factory that Android's Parcelable contract needs for rebuilding the object from a parcel.
     */
    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };
}
