/*
 * Lets a controller close whatever view hosts the web dialog after a result.
 */
package ru.pelraro.mrgservice.internal;

public interface WebViewInterface {
    void dismiss();
}
