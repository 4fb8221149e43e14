/*
 * Receives the outcome of a request: either parsed data or the failure.
 */
package ru.pelraro.mrgservice.support.internal.api;

import androidx.annotation.NonNull;

public interface Callback<T> {
    void onResponse(@NonNull Response<T> response);

    void onFailure(@NonNull Throwable e);
}
