package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A social network's user: the network's id for it and its name.
 */
public class MRGSUser implements Parcelable {

    private final String userId;
    @Nullable
    private final String name;

    public MRGSUser(@NonNull String userId, @Nullable String name) {
        this.userId = userId;
        this.name = name;
    }

    /**
     * Reads in the order writeToParcel writes: the id, then the name.
     */
    protected MRGSUser(Parcel in) {
        this.userId = in.readString();
        this.name = in.readString();
    }

    @NonNull
    public String userId() {
        return userId;
    }

    /**
     * The user as the SDK reports it, with the name of its network.
     */
    @NonNull
    public Bundle toBundle(String socialName) {
        Bundle bundle = new Bundle();
        bundle.putString("social", socialName);
        bundle.putString("userId", userId);
        // The name may be null; the bundle then holds null under "name".
        bundle.putString("name", name);
        return bundle;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * The id comes first in the parcel: the stored MyGames user is read back as a
     * {@link ru.pelraro.mrgservice.internal.mygames.MyGamesUser}, which holds the id alone.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
    }

    /**
     * Required by Parcelable to build users, and arrays of them, from parcels.
     */
    public static final Creator<MRGSUser> CREATOR = new Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(Parcel in) {
            return new MRGSUser(in);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };
}
