/*
 * Queues a Runnable on the main looper; it runs later, even when the caller is already on the main
 * thread.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

public class MRGSThreadUtil
{
    public static void invokeInUiThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
