/*
 * Groups factory methods that build MRGSError values for the COPPA flow, each with its own fixed
 * code from 0 to 5 and its own message. The private constructor keeps the class from being
 * instantiated.
 */
package ru.pelraro.mrgservice.coppa;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSError;

public abstract class MRGSCOPPAException {

    /**
     * Callers compare against these codes. The messages are fixed text, except that the network
     * error carries the caller's message and the file error appends the file name.
     */
    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_ACTIVITY_NOT_FOUND = 1;
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    public static final int ERROR_CODE_APP_ID_NOT_SET = 3;
    public static final int ERROR_CODE_NETWORK = 4;
    public static final int ERROR_CODE_USER_CLOSED = 5;

    private MRGSCOPPAException() {
    }

    @NonNull
    public static MRGSError unknownError() {
        return new MRGSError(ERROR_CODE_UNKNOWN, "Unknown error");
    }

    @NonNull
    public static MRGSError activityNotFound() {
        return new MRGSError(ERROR_CODE_ACTIVITY_NOT_FOUND, "Activity is null");
    }

    @NonNull
    public static MRGSError fileNotFound(String fileName) {
        return new MRGSError(ERROR_CODE_FILE_NOT_FOUND, "Failed to find specified file - " + fileName);
    }

    @NonNull
    public static MRGSError appIdNotSet() {
        return new MRGSError(ERROR_CODE_APP_ID_NOT_SET, "AppId or AppSecret is not set");
    }

    @NonNull
    public static MRGSError networkError(@NonNull String message) {
        return new MRGSError(ERROR_CODE_NETWORK, message);
    }

    @NonNull
    public static MRGSError userClosed() {
        return new MRGSError(ERROR_CODE_USER_CLOSED, "User closed the COPPA dialog");
    }
}
