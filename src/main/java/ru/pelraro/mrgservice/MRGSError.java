/*
 * Holds an immutable code and message and can travel in a Parcel. writeToParcel writes the code
 * and then the message, and the Parcel constructor reads them back in that same order, so the two
 * must change together.
 */
package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * An error code with its message, as the SDK hands it to callbacks.
 */
public class MRGSError implements Parcelable {

    private final int code;
    private final String message;

    public MRGSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    protected MRGSError(Parcel in) {
        this.code = in.readInt();
        this.message = in.readString();
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    /**
     * Android looks up this field to rebuild the object from a Parcel. newArray returns an array
     * of the given size that holds only nulls.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{code=" + code + ", message='" + message + "'}";
    }
}
