/*
 * Lets a caller stop a pending result from being delivered.
 */
package ru.pelraro.mrgservice.support.internal.api;

public interface Disposable {
    void dispose();
}
