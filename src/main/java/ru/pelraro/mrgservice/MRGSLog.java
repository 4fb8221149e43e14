/*
 * Thin wrapper over android.util.Log that tags every message "MRGS", with verbose and error levels
 * and a helper that logs a caller's method.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog
{
    private static final String TAG = "MRGS";

    /**
     * Logs the name of the method that calls it.
     */
    public static void function()
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack.length > 2)
        {
            // Takes the third frame of the current stack and logs its class and method; a
            // shallower stack logs nothing.
            StackTraceElement caller = stack[2];
            Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    public static void vp(String message)
    {
        Log.v(TAG, message);
    }

    public static void error(String message)
    {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable)
    {
        Log.e(TAG, message, throwable);
    }
}
