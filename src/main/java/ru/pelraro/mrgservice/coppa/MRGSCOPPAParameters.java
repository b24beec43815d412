package ru.pelraro.mrgservice.coppa;

import androidx.annotation.Nullable;

/**
 * Класс с параметрами для COPPA.
 */

public final class MRGSCOPPAParameters {

    /**
     * All four file names are plain mutable fields and stay null until set.
     */
    @Nullable
    private String birthdayFile;
    @Nullable
    private String emailFile;
    @Nullable
    private String checkFile;
    @Nullable
    private String restrictFile;

    /**
     * Defaults to false until setRestrictEnabled is called.
     */
    private boolean isRestrictEnabled;

    /**
     * <p>
     * Metric Studio имеет гибкие настройки для COPPA
     * для параметрирования загружаемых файлов
     * </p>
     * полноценное имя файла для использования в методе
     * {@link MRGSCOPPA#showCoppaFlowIfNeed(Activity)}
     * </p>
     *
     * @return NULL {@link String} если не была инициализация
     * {@link MRGSCOPPA#setUp(String, String)}
     **/
    @Nullable
    public String getBirthdayFile() {
        return birthdayFile;
    }

    /**
     * Accepts null, which resets the value to its uninitialized state.
     */
    public void setBirthdayFile(@Nullable String file) {
        this.birthdayFile = file;
    }

    /**
     * <p>
     * Metric Studio имеет гибкие настройки для COPPA
     * для параметрирования загружаемых файлов
     * </p>
     * полноценное имя файла для использования в методе
     * {@link MRGSCOPPA#sendEmail(String, MRGSCOPPA.OnResponseCallback)}
     * </p>
     *
     * @return NULL {@link String} если не была инициализация
     * {@link MRGSCOPPA#setUp(String, String)}
     **/
    @Nullable
    public String getEmailFile() {
        return emailFile;
    }

    public void setEmailFile(@Nullable String emailFile) {
        this.emailFile = emailFile;
    }

    /**
     * <p>
     * Metric Studio имеет гибкие настройки для COPPA
     * для параметрирования загружаемых файлов
     * </p>
     * полноценное имя файла для использования в методе
     * {@link MRGSCOPPA#checkEmails(List, MRGSCOPPA.OnResponseCallback)}
     * </p>
     *
     * @return NULL {@link String} если не была инициализация
     * {@link MRGSCOPPA#setUp(String, String)}
     **/
    @Nullable
    public String getCheckFile() {
        return checkFile;
    }

    public void setCheckFile(@Nullable String checkFile) {
        this.checkFile = checkFile;
    }

    /**
     * <p>
     * Metric Studio имеет гибкие настройки для COPPA
     * для параметрирования загружаемых файлов
     * </p>
     * полноценное имя файла для использования в методе
     * {@link MRGSCOPPA#shouldShowCoppa(Consumer)}
     * </p>
     *
     * @return NULL {@link String} если не была инициализация
     * {@link MRGSCOPPA#setUp(String, String)}
     **/
    @Nullable
    public String getRestrictFile() {
        return restrictFile;
    }

    public void setRestrictFile(@Nullable String restrictFile) {
        this.restrictFile = restrictFile;
    }

    /**
     * <p>
     * Metric Studio имеет гибкие настройки для COPPA
     * для параметрирования загружаемых файлов
     * </p>
     * Значение, возвращаемое в метод
     * {@link MRGSCOPPA#shouldShowCoppa(Consumer callback)}
     */
    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    public void setRestrictEnabled(boolean restrictEnabled) {
        isRestrictEnabled = restrictEnabled;
    }
}
