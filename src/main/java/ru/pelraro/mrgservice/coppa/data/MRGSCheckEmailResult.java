package ru.pelraro.mrgservice.coppa.data;

import androidx.annotation.NonNull;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reply to a check-emails request: the state of each token the server knows of.
 */
public final class MRGSCheckEmailResult {

    private final List<MRGSEmailToken> tokens;

    private MRGSCheckEmailResult(@NonNull final JSONArray json) {
        final List<MRGSEmailToken> tokens = new ArrayList<>();
        // An empty array, or one with no objects, gives an empty list.
        for (int i = 0; i < json.length(); i++) {
            // Elements that are not objects are skipped.
            if (json.optJSONObject(i) != null) {
                tokens.add(MRGSEmailToken.from(json.optJSONObject(i)));
            }
        }
        // Unmodifiable, so callers cannot change the result.
        this.tokens = Collections.unmodifiableList(tokens);
    }

    @NonNull
    public static MRGSCheckEmailResult from(@NonNull final JSONArray json) {
        return new MRGSCheckEmailResult(json);
    }

    @NonNull
    public List<MRGSEmailToken> getTokens() {
        return tokens;
    }
}
