/*
 * Computes a file's MD5 digest as lowercase hex, reading the file in 8 KB chunks so it is never
 * held in memory whole. A read failure and a missing algorithm both give the empty string, so a
 * caller can only tell that something failed, not what.
 */
package ru.pelraro.mrgservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MRGS
{
    /**
     * Lowercase hex MD5 of the file, or "" when it can't be read.
     */
    public static String md5File(String path)
    {
        try (InputStream is = new FileInputStream(path))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1)
            {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
            {
                // %02x keeps the leading zero of each byte, so the 16 digest bytes always give 32
                // characters; byte 0x0a gives "0a", not "a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            return "";
        }
    }
}
