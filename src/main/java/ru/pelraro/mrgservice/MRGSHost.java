/*
 * Holds the server address taken from the global params; it is null when none was given.
 */
package ru.pelraro.mrgservice;

public class MRGSHost
{
    private final String host;

    MRGSHost(String host)
    {
        this.host = host;
    }

    public String getMRGSHost()
    {
        return host;
    }
}
