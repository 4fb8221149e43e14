package ru.pelraro.mrgservice.showcase.internal.utils;

import android.webkit.URLUtil;

public class LinkUtils {

    // True for a full http(s) URL; anything else is a path on the MRGS host.
    public static boolean validateLink(String link) {
        return URLUtil.isNetworkUrl(link);
    }
}
