/*
 * Receives an operation's result: a value on success or an exception on failure.
 */
package ru.pelraro.mrgservice.coppa.internal.api;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY) public interface Callback<T> {

  void onSuccess(T value);

  void onFailure(Exception exception);
}
