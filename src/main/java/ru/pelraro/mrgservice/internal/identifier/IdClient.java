package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface IdClient {

    /**
     * All-zero id treated as "no id"; OpenUDID rejects it from storage and from every id source.
     */
    String INVALID_ID = "00000000-0000-0000-0000-000000000000";

    //region Internal Models
    interface Info {
        /**
         * May be null, as with NoneIdClient, so callers must check before use.
         */
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
    //endregion

    @Nullable
    String getId();

    /**
     * True only when the wrapped client currently holds a usable id.
     */
    boolean hasId();

    /**
     * @param applicationContext application context
     * @throws Exception -- обобщенное исключение, вызываемое при проблеме с получением ID.
     * @throws NoClassDefFoundError -- вызывается при отсутствии необходимых зависимостей.
     */
    @WorkerThread
    Info getInfo(@NonNull Context applicationContext) throws Exception, NoClassDefFoundError;
}
