package ru.pelraro.mrgservice.coppa;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.coppa.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.CoppaIml;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * <p/>
 * Класс для взаимодействия с COPPA.
 *
 * <pre>
 *
 * {@linkplain #setUp(String, String)} - инициализация подсистемы COPPA
 * {@linkplain #getParameters()} - получить экземпляр {@linkplain MRGSCOPPAParameters}
 * {@linkplain #setOnShowResultListener(OnShowResultListener)} - установить слушатель следящий за показом диалогов
 * {@linkplain #isUnderUk(Consumer)} - Метод для проверки, что устройство пользователя находится в Соединенном Королевстве
 * {@linkplain #shouldShowCoppa(Context, Consumer)} - метод проверки нужно ли показывать флоу
 * {@linkplain #shouldShowCoppa(Consumer)} - @deprecated проверки нужно ли показывать флоу
 * {@linkplain #showCoppaFlowIfNeed(Activity)} - метод показа флоу согласно конфигурации параметров
 * {@linkplain #sendEmail(String, OnResponseCallback)} - метод отправки письма для подтверждения возраста
 * {@linkplain #checkEmails(List, OnResponseCallback)} - метод проверки письма пользователя
 * </pre>
 */
public abstract class MRGSCOPPA {

    /**
     * Protected so that subclasses can use the same log tag.
     */
    protected static final String TAG = "MRGSCOPPA";

    /**
     * Volatile, as the CCPA singleton is, so the unlocked read in getInstance sees a fully built
     * instance.
     */
    private static volatile MRGSCOPPA instance;

    /**
     * <p/>
     * Инициализация подсистемы COPPA
     */
    @NonNull
    public static MRGSCOPPA getInstance() {
        // Double-checked creation: the lock is taken only until an instance exists, and the value
        // is re-read under the lock.
        MRGSCOPPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCOPPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new CoppaIml();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * <p/>
     * Инициализация SDK, предназначенная
     * только для отправки письма пользаку для получения результата теста
     *
     * @param appId     ID приложения в системе metric
     * @param appSecret Secret приложения в системе metric
     */
    public abstract void setUp(@NonNull String appId, @NonNull String appSecret);

    /**
     * <p/>
     * Metric Studio имеет гибкие настройки для COPPA
     * для параметрирования загружаемых файлов
     *
     * @return {@link MRGSCOPPAParameters} экземпляр со значениями,
     *         которые были получены при инициализации SDK
     */
    @NonNull
    public abstract MRGSCOPPAParameters getParameters();

    /**
     * <p/>
     * Метод для проверки, что устройство пользователя находится в Соединенном Королевстве.
     * Поведение тестов COPPA такое же
     * </p>
     */
    public abstract void isUnderUk(@NonNull Consumer<Boolean> booleanConsumer);

    /**
     * <p/>
     * Установите свой собственный {@link OnShowResultListener}
     * </p>
     * Либо отправить {@code null} чтобы удалить текущий {@link OnShowResultListener}
     */
    public abstract void setOnShowResultListener(@Nullable OnShowResultListener listener);

    /**
     * <p/>
     * Получить значение проверки нужно ли показывать COPPA
     * для конкретного Context
     * </p>
     * ⚠️ Использует {@link MRGSCOPPAParameters#isRestrictEnabled()}
     * чтобы понять нужно ли показывать
     */
    public abstract void shouldShowCoppa(@NonNull Context context, @NonNull final Consumer<Boolean> callback);

    /**
     * <p/>
     * Получить значение проверки нужно ли показывать COPPA
     * ⚠️ Эквивалентно вызову {@link MRGSCOPPA#shouldShowCoppa(Context, Consumer)}
     * с передачей {@code  MRGServiceProvider.currentActivity()} в Context
     * <p/>
     * в качестве аргумента {@code context}.
     * </p>
     * ⚠️ Использует {@link MRGSCOPPAParameters#isRestrictEnabled()}
     * чтобы понять нужно ли показывать
     *
     * @deprecated используйте {@link #shouldShowCoppa(Context, Consumer)}
     */
    @Deprecated
    public abstract void shouldShowCoppa(@NonNull Consumer<Boolean> callback);

    /**
     * <p/>
     * Показ флоу согласно конфигурации параметров.
     * Пытается получить актуальные условия обработки, конфигурацию и соглашение.
     * Показывает диалоги методов {@link #checkEmails(List, OnResponseCallback)},
     * и {@link #sendEmail(String, OnResponseCallback)}
     *
     * @param activity активити, в рамках которого будут показаны диалоговые окна
     */
    public abstract void showCoppaFlowIfNeed(@NonNull final Activity activity);


    /**
     * <p/>
     * Показ флоу согласно конфигурации параметров.
     * Пытается получить актуальные условия обработки, конфигурацию и соглашение.
     * Показывает диалоги методов {@link #checkEmails(List, OnResponseCallback)},
     * и {@link #sendEmail(String, OnResponseCallback)}
     *
     * @param activity активити, в рамках которого будут показаны диалоговые окна
     * @param onShowResultCallback колбек для обработки результата показа флоу
     */
    public abstract void showCoppaFlowIfNeed(@NonNull final Activity activity, final OnShowResultCallback onShowResultCallback);

    /**
     * <p/>
     * Отправка email-адреса на сервер для определения возраста пользователя
     *
     * @param email    адрес электронной почты, используемый для получения
     *                 ответа о возрасте согласия.
     * @param callback {@link OnResponseCallback} результата отправки
     *                 Если результат отправки был успешный, то
     *                 {@link MRGSSendEmailResult} служит показателем
     *                 того, есть ли ограничения для их страны пользователя.
     */
    public abstract void sendEmail(@NonNull String email, @NonNull OnResponseCallback<MRGSSendEmailResult> callback);

    /**
     * <p/>
     * Проверка возраста пользователя в соответствии с правилами COPPA
     * путем сравнения сохраненного email пользователя с теми,
     * которые подтвердили ответ о возрасте пользователя.
     *
     * @param userEmails архив email-адресов, проверенных у пользователя
     * @param callback   {@link OnResponseCallback} результата проверки
     *                   Если результат отправки был успешный, то
     *                   {@link MRGSCheckEmailResult} служит показателем
     *                   является ли любой из адресов электронной почты в списке userEmails действительным
     */
    public abstract void checkEmails(@NonNull List<String> userEmails, @NonNull OnResponseCallback<MRGSCheckEmailResult> callback);

    /**
     * Callback для получения уведомлений об ошибках или успешном получении данных.
     * Все методы выполняются в UI-потоке.
     *
     * @param <T> тип объекта, который будет передан при успешном вызове
     */
    public interface OnResponseCallback<T> {
        /**
         * Вызывается при успешном получении данных.
         * Только одно из success() или failure() будет вызвано
         *
         * @param data полученные данные
         */
        void onSuccess(T data);

        /**
         * Вызывается при неудачном вызове.
         * Только одно из success() или failure() будет вызвано
         *
         * @param error информация об ошибке
         */
        void onFailure(@NonNull MRGSError error);
    }

    /**
     * Callback для уведомления о событиях УИ, в случае показа диалогов.
     * Все методы выполняются в UI-потоке.
     */
    public interface OnShowResultListener {
        /**
         * Вызывается когда пользователь закрыл показ диалогов
         */
        void onShowFinished(@NonNull final MRGSCOPPAShowResult result);

        /**
         * Вызывается при неудачном показе диалоговых окон
         *
         * @param error информация об ошибке
         */
        void onShowFailed(@NonNull MRGSError error);
    }

    /**
     * Single-call variant of OnShowResultListener. On success the result is set, and on error the
     * error is set.
     */
    public interface OnShowResultCallback {
        /**
         * Вызывается когда пользователь закрыл показ диалогов,
         * возвращает результат показа флоу.
         * Возвращает объект ошибки в случае ошибки
         */
        void onShowResult(@Nullable MRGSCOPPAShowResult result, @Nullable MRGSError error);
    }
}
