package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p/>
 * Класс для взаимодействия с CCPA.
 *
 * <pre>
 * <p/>
 * {@linkplain #isUnderCCPA()} - определяет, находится ли пользователь под действием CCPA
 * {@linkplain #getCCPAUserPreference()} - получить предпочтение пользователя по сбору и обработке данных
 * {@linkplain #setCCPAUserPreference(int)} - сохранить предпочтение пользователя по сбору и обработке данных
 * {@linkplain #fetchCountryIfNeeded()}  - метод получения статуса CCPA через сервис геолокации
 * </pre>
 */
public abstract class MRGSCCPA {

    /** User allows data sharing */
    public static final int USER_PREFERENCE_SHARE = 0;

    /** User NOT allows data sharing */
    public static final int USER_PREFERENCE_NOT_SHARING = 1;

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile MRGSCCPA instance;

    /**
     * <p/>
     * Инициализация подсистемы
     *
     * @param activity Activity, используемый для инициализации подсистемы
     */
    public static MRGSCCPA getInstance(@NonNull Activity activity) {
        // Double-checked locking: the fast path reads the field once without locking, and the lock
        // is taken only while no instance exists yet.
        MRGSCCPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCCPA.class) {
                // Re-read under the lock, since another thread may have created the instance while
                // this one waited.
                localInstance = instance;
                if (localInstance == null) {
                    // Only the first caller's Activity is used. Later calls return the existing
                    // instance and ignore their argument.
                    localInstance = new MRGSCCPAImpl(activity);
                    instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    /**
     * <p/>
     * Показывает, находится ли пользователь под действием CCPA.
     *
     * @return {@code true} - пользователь в США и региона Калифорния
     */
    public abstract boolean isUnderCCPA();

    /**
     * <p/>
     * Получить предпочтение пользователя по сбору и обработке данных
     *
     * @return {@link #USER_PREFERENCE_SHARE} - если не запрещаем сбор и обработку данных,
     * {@link #USER_PREFERENCE_NOT_SHARING} - если запрещаем сбор и обработку данных
     */
    @CCPAPreference
    public abstract int getCCPAUserPreference();

    /**
     * <p/>
     * Сохранить предпочтение пользователя по сбору и обработке данных.
     * Результат может быть получен {@linkplain #getCCPAUserPreference()}
     * <p/>
     * ⚠️ По умолчанию {@linkplain #USER_PREFERENCE_SHARE} разрешает
     * обработку данных. Если вам требуется запретить сбор и обработку
     * данных по умолчанию для пользователей CCPA, то необходимо установить
     * значенние {@linkplain #USER_PREFERENCE_NOT_SHARING}
     * ⚠️
     *
     * @param preference Одно из {@link #USER_PREFERENCE_SHARE} или {@link #USER_PREFERENCE_NOT_SHARING}
     * @see #getCCPAUserPreference()
     */
    public abstract void setCCPAUserPreference(@CCPAPreference int preference);

    /**
     * Library-only entry point; it refreshes the stored under-CCPA flag from a geolocation lookup.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void fetchCountryIfNeeded();

    /**
     * Source-retention IntDef. It only lets lint check arguments, and nothing at runtime rejects
     * other integers.
     */
    @IntDef({USER_PREFERENCE_SHARE, USER_PREFERENCE_NOT_SHARING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CCPAPreference {
    }
}
