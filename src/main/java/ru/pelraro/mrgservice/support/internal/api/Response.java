/*
 * Holds the parsed result of a request, which may be null.
 */
package ru.pelraro.mrgservice.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Response<T> {
    @Nullable
    private final T data;

    public Response(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "Response{data=" + data + "}";
    }
}
