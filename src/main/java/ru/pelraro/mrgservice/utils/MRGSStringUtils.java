/*
 * Null-safe checks: null and "" count as empty, while " " does not.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils
{
    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value)
    {
        return !isEmpty(value);
    }
}
