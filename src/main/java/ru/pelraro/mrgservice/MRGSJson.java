/*
 * Converts between JSON text and MRGSMap trees. Parsing runs mapWithString, then toMap, then
 * fromJson, recursing through nested objects and arrays. Serializing runs stringWithMap, then
 * toJson, which walks any Map or List and passes other values through to org.json. MRGSRestClient
 * also calls toJson to turn map or list parameters into JSON text.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MRGSJson
{
    /**
     * Null for text that is no JSON object. Nested objects become MRGSMap, arrays ArrayList, and JSON nulls
     * are left out.
     */
    public static MRGSMap mapWithString(String json)
    {
        if (json == null)
        {
            return null;
        }
        try
        {
            return toMap(new JSONObject(json));
        }
        catch (JSONException e)
        {
            MRGSLog.error("MRGSJson mapWithString " + e.getMessage());
            return null;
        }
    }

    /**
     * A null map makes toJson return JSONObject.NULL, whose toString is "null", so the result is
     * the text null rather than an exception.
     */
    public static String stringWithMap(MRGSMap map)
    {
        return toJson(map).toString();
    }

    private static MRGSMap toMap(JSONObject object) throws JSONException
    {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // Keys whose value is JSON null are skipped, so get on them returns null just as for
            // an absent key; {"a":null,"b":1} becomes a map holding only b.
            if (!object.isNull(key))
            {
                map.put(key, fromJson(object.get(key)));
            }
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException
    {
        if (value instanceof JSONObject)
        {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                // Unlike object members, null array items are kept as Java null so positions don't
                // shift: [1,null,2] gives a three-element list.
                list.add(array.isNull(i) ? null : fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans are returned as org.json parsed them, with no conversion.
        return value;
    }

    static Object toJson(Object value)
    {
        if (value instanceof Map)
        {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                try
                {
                    // Keys are turned into strings, so Integer key 5 becomes member "5"; a put
                    // that throws loses only that entry, and the others are still written.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                catch (JSONException e)
                {
                    MRGSLog.error("MRGSJson " + e.getMessage());
                }
            }
            return object;
        }
        if (value instanceof List)
        {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value)
            {
                array.put(toJson(item));
            }
            return array;
        }
        // Java null becomes JSONObject.NULL so the member or array slot is written as null instead
        // of being dropped.
        return value == null ? JSONObject.NULL : value;
    }
}
