/*
 * Carries a MyGames user id, which may be null, through a Parcel so it can be stored or passed
 * between components as bytes.
 */
package ru.pelraro.mrgservice.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The MyGames user as the sign-in storage keeps it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MyGamesUser implements Parcelable {

    @Nullable
    final String userId;

    public MyGamesUser(@Nullable String userId) {
        this.userId = userId;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; a null id written by writeString
     * comes back as null.
     */
    protected MyGamesUser(Parcel in) {
        this.userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
    }

    /**
     * Parcelable needs this static field, named CREATOR, to rebuild instances from a parcel.
     */
    public static final Creator<MyGamesUser> CREATOR = new Creator<MyGamesUser>() {
        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in);
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };
}
