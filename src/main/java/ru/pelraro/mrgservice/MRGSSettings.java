package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * The application bundle of the last start, kept in a private file for the parts that run
 * without a start.
 */
public class MRGSSettings {

    private static final String FILE_NAME = "mrgs_settings.dat";

    @NonNull
    private Bundle options = new Bundle();

    /**
     * Loads the bundle that the last start saved; it stays empty when there was none.
     */
    public void readSettingFile(@NonNull Context context) {
        // No file yet, as before the first start, leaves the options empty.
        byte[] data = MRGSFileManager.readFile(file(context));
        if (data == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data; without the rewind nothing
            // would be read.
            parcel.setDataPosition(0);
            // The SDK's class loader lets values of its own Parcelable classes be read back.
            Bundle bundle = parcel.readBundle(MRGSSettings.class.getClassLoader());
            if (bundle != null) {
                options = bundle;
            }
        } catch (RuntimeException e) {
            // A file that cannot be parsed leaves the options as they were, empty unless set
            // before.
            MRGSLog.error("MRGSSettings cannot read the settings file", e);
        } finally {
            parcel.recycle();
        }
    }

    @NonNull
    public Bundle getOptions() {
        return options;
    }

    static void writeSettingFile(@NonNull Context context, @NonNull Bundle applicationConfiguration) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(applicationConfiguration);
            MRGSFileManager.writeFile(parcel.marshall(), file(context).getPath());
        } finally {
            parcel.recycle();
        }
    }

    private static File file(@NonNull Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
