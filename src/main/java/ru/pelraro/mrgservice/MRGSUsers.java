/*
 * Keeps the current user id in one lazily created shared instance; it is null until
 * setCurrentUserId is called, and null may be set again.
 */
package ru.pelraro.mrgservice;

public class MRGSUsers
{
    private static MRGSUsers instance;

    private String currentUserId;

    public static synchronized MRGSUsers instance()
    {
        if (instance == null)
        {
            instance = new MRGSUsers();
        }
        return instance;
    }

    public String getCurrentUserId()
    {
        return currentUserId;
    }

    public void setCurrentUserId(String userId)
    {
        currentUserId = userId;
    }
}
