package ru.pelraro.mrgservice.recsys;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * What the player did with a recommendation element.
 */
public class MRGSRecSysEvent {

    private final String action;
    private final String uid;
    /**
     * Null when there are no properties. RecSysImpl then sends no "params" key. The map is kept as
     * passed, not copied.
     */
    @Nullable
    private final MRGSMap params;

    /**
     * @param action what happened, e.g. "view", "click", "buy"
     * @param uid    the recommendation element ID
     * @param params the element's properties and score
     */
    public MRGSRecSysEvent(@NonNull String action, @NonNull String uid, @Nullable MRGSMap params) {
        this.action = action;
        this.uid = uid;
        this.params = params;
    }

    @NonNull
    public String getAction() {
        return action;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public MRGSMap getParams() {
        return params;
    }
}
