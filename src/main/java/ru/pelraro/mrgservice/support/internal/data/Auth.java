/*
 * Holds the code that an auth request answers with; it is set once, when the object is built.
 */
package ru.pelraro.mrgservice.support.internal.data;

public class Auth {
    public final String code;

    public Auth(String code) {
        this.code = code;
    }
}
