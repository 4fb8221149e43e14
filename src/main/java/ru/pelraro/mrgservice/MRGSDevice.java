/*
 * Hands out a random UUID for this install through a callback. The callback runs on the calling
 * thread before getOpenUDID returns. The single shared instance comes from instance().
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MRGSDevice
{
    public interface CallbackOpenUDID
    {
        void result(String openUDID);
    }

    private static final String PREFERENCES = "MRGSDevice";
    private static final String OPEN_UDID = "openUDID";
    private static MRGSDevice instance;

    /**
     * Lazily creates the one instance; synchronized so two threads can't each create their own.
     */
    public static synchronized MRGSDevice instance()
    {
        if (instance == null)
        {
            instance = new MRGSDevice();
        }
        return instance;
    }

    /**
     * The id is made on the first call and kept in the preferences, so it stays the same across restarts.
     */
    public void getOpenUDID(CallbackOpenUDID callback)
    {
        // getAppContext is null until MRGService.service has run, and this call would then fail.
        SharedPreferences preferences = MRGService.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String openUDID = preferences.getString(OPEN_UDID, null);
        if (openUDID == null)
        {
            openUDID = UUID.randomUUID().toString();
            // apply() writes to disk in the background, but the new value is already visible to
            // this process's next read.
            preferences.edit().putString(OPEN_UDID, openUDID).apply();
        }
        callback.result(openUDID);
    }
}
