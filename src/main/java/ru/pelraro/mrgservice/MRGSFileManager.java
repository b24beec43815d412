package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The SDK's folders in the app's private storage, and whole-file reads and writes.
 */
public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    /**
     * The SDK's writable folder, ending with a separator.
     */
    @NonNull
    public static String getWritableAppPath() {
        // Creates the folder on the first call. The trailing separator lets callers append a file
        // name directly.
        return folder(new File(MRGService.getAppContext().getFilesDir(), "mrgs")) + File.separator;
    }

    /**
     * The folder that keeps sign-in data.
     */
    @NonNull
    public static String getAuthPath() {
        // Unlike getWritableAppPath, no trailing separator. Each call creates both folders if they
        // are missing.
        return folder(new File(getWritableAppPath(), "auth"));
    }

    private static String folder(File dir) {
        // Checked first so an existing folder is not logged as a failure. A failure only logs: the
        // path is still returned and later writes to it fail.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MRGSLog.error("MRGSFileManager cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    @Nullable
    public static byte[] readFile(@NonNull String path) {
        return readFile(new File(path));
    }

    /**
     * The file's bytes, or null when it cannot be read.
     */
    @Nullable
    public static byte[] readFile(@NonNull File file) {
        // A missing file or a directory gives null without a log; only read errors are logged.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot read " + file, e);
            return null;
        }
    }

    /**
     * Replaces the file's content; false when it cannot be written.
     */
    public static boolean writeFile(@Nullable byte[] data, @NonNull String path) {
        // Null data, such as a failed encode, writes nothing and leaves the old file as it was.
        if (data == null) {
            return false;
        }
        // An existing file is truncated first. A missing folder throws here and gives false.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager cannot write " + path, e);
            return false;
        }
    }
}
