package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object>
{
    public MRGSMap addObject(Object key, Object value)
    {
        put(key, value);
        return this;
    }

    public Object get(Object key, Object defaultValue)
    {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Walks the nested maps along the path; null when a step is missing or is no map.
     */
    public Object getFromPath(Object... path)
    {
        Object current = this;
        for (Object key : path)
        {
            if (!(current instanceof MRGSMap))
            {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }
}
