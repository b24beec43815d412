package ru.pelraro.mrgservice.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class MRGSParcelableUtil {

    private MRGSParcelableUtil() {
    }

    /**
     * The bytes of the object written to a parcel.
     */
    @NonNull
    public static byte[] marshall(@NonNull Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            // Flags 0, since the object is not being written as a return value.
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // Recycling in finally returns the parcel even when writeToParcel throws.
            parcel.recycle();
        }
    }

    /**
     * Rebuilds an object from the bytes of a marshalled parcel.
     */
    public static <T> T unmarshall(@NonNull byte[] bytes, @NonNull Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end. Without the rewind, the creator would
            // read nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
