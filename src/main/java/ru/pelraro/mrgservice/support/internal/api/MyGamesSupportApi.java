/*
 * Holds the support service's endpoint addresses and builds the auth link that signs a user in
 * with a code and then redirects to a page on the support site. home targets the root page, and
 * category targets a page whose path is the root followed by the category.
 */
package ru.pelraro.mrgservice.support.internal.api;

import android.net.Uri;

import androidx.annotation.NonNull;

public abstract class MyGamesSupportApi {
    private static final String CODE_PARAM = "code";
    private static final String REDIRECT_PARAM = "redirect";

    public static final String BASE_URL = "https://mobile.support.my.games";
    public static final String SUPPORT_SITE = "https://widget.support.my.games";
    public static final String SUPPORT_URL = SUPPORT_SITE + "/?";
    public static final String SUPPORT_CHECK_URL = SUPPORT_SITE + "/notification/?";
    public static final String UPLOAD_URL = SUPPORT_SITE + "/upload.php";
    public static final String AUTH_URL = BASE_URL + "/api/auth";
    public static final String SUPPORTS_URL = BASE_URL + "/api/supports";
    public static final String UNREAD_MESSAGE_URL = BASE_URL + "/api/unread";
    public static final String COOKIES_URL = BASE_URL + "/devbar/api/get_cookies";

    private static final String HOME_PAGE = "/";
    private static final String FEEDBACK_PAGE = "/feedback";

    public static Uri home(String code){
        return Uri.parse(AUTH_URL)
                .buildUpon()
                .appendQueryParameter(CODE_PARAM, code)
                .appendQueryParameter(REDIRECT_PARAM, HOME_PAGE)
                .build();
    }

    /**
     * The redirect is HOME_PAGE plus category with no separator added. For example, category "faq"
     * with code "abc" gives .../api/auth?code=abc&redirect=%2Ffaq, because the builder encodes the
     * value.
     */
    public static Uri category(@NonNull String code, @NonNull String category){
        return Uri.parse(AUTH_URL)
                .buildUpon()
                .appendQueryParameter(CODE_PARAM, code)
                .appendQueryParameter(REDIRECT_PARAM, HOME_PAGE + category)
                .build();
    }
}
