/*
 * Declares two blocking calls, each marked for a worker thread, that register an email address and
 * check a list of tokens, each reporting its JSON result through a Callback.
 */
package ru.pelraro.mrgservice.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY) public interface CoppaApi {

  @WorkerThread void createEmail(@NonNull String email, Callback<JSONObject> callback);

  @WorkerThread void checkEmail(@NonNull List<String> tokens, Callback<JSONArray> callback);
}
