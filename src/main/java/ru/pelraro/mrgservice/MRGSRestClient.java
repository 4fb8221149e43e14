/*
 * Performs one blocking HTTP request over HttpURLConnection and returns the body as UTF-8 text.
 * encode URL-encodes the MRGSMap parameters, first turning map and list values into JSON through
 * MRGSJson.toJson. The finally block disconnects the connection whether the call returns or
 * throws.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public class MRGSRestClient
{
    public enum RequestMethod
    {
        GET,
        POST
    }

    /**
     * The GET params go into the query and, for POST, the POST params into a form body. A value that is a
     * map or a list is sent as its JSON text. Any status but 2xx throws.
     */
    public static String execute(String url, RequestMethod method, MRGSMap getParams, MRGSMap postParams) throws IOException
    {
        String query = encode(getParams);
        HttpURLConnection connection = (HttpURLConnection) new URL(query.isEmpty() ? url : url + "?" + query).openConnection();
        // 15-second connect and read limits; a timeout reaches the caller as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method.name());
        try
        {
            if (method == RequestMethod.POST)
            {
                // setDoOutput must come before getOutputStream, and the body must be written
                // before getResponseCode, which sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = connection.getOutputStream())
                {
                    // A null POST map gives an empty body.
                    os.write(encode(postParams).getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            // A 204 still reads the body and returns ""; a 404 throws IOException("HTTP 404")
            // without reading the error stream.
            if (code < 200 || code >= 300)
            {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = connection.getInputStream())
            {
                MRGSStreamUtils.copy(is, body);
            }
            // Decodes as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static String encode(MRGSMap params) throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder();
        if (params == null)
        {
            return "";
        }
        // Pairs follow HashMap iteration order, which is unspecified.
        for (Map.Entry<Object, Object> entry : params.entrySet())
        {
            Object value = entry.getValue();
            // A value {"a":1} under key x is sent as x=%7B%22a%22%3A1%7D; a null value becomes the
            // text "null" through String.valueOf.
            if (value instanceof Map || value instanceof List)
            {
                value = MRGSJson.toJson(value);
            }
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        }
        return sb.toString();
    }
}
