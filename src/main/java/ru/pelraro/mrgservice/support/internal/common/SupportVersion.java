/*
 * Three support versions; the tests read AUTO back when no support settings are given.
 */
package ru.pelraro.mrgservice.support.internal.common;

public enum SupportVersion {
    AUTO,
    V1,
    V2
}
