/*
 * Reads the system WebView's default user agent, giving an empty Optional rather than an exception
 * when it cannot.
 */
package ru.pelraro.mrgservice.showcase.internal.utils;

import android.content.Context;
import android.webkit.WebSettings;

import java.util.Optional;

import ru.pelraro.mrgservice.MRGSLog;

public class UserAgentUtils {

    // Empty when the system has no WebView to ask.
    public static Optional<String> getUserAgent(Context context) {
        try {
            // getDefaultUserAgent can throw when no WebView is installed or it is being updated.
            return Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
        } catch (RuntimeException e) {
            MRGSLog.error("UserAgentUtils no user agent", e);
            return Optional.empty();
        }
    }
}
