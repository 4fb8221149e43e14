/*
 * Authenticates against the support API with a POST of the project, user and device ids, the
 * widget theme and, if given, a locale. The reply is turned into an Auth holding the code taken
 * from the response.
 */
package ru.pelraro.mrgservice.support.internal.api.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.data.Auth;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class AuthRequest extends Request<Auth> {
    private AuthRequest(String projectId, String userId, String deviceId, MRGSMyComSupport.WidgetTheme theme, String locale) {
        super(MyGamesSupportApi.AUTH_URL, MRGSRestClient.RequestMethod.POST);
        postParams.addObject("project_id", projectId);
        postParams.addObject("user_id", userId);
        postParams.addObject("device_id", deviceId);
        postParams.addObject("theme", theme.name().toLowerCase(Locale.US));
        // Without a language from the game the server picks its default.
        if (MRGSStringUtils.isNotEmpty(locale)) {
            postParams.addObject("locale", locale);
        }
    }

    public static Request<Auth> newRequest(String projectId, String userId, String deviceId, MRGSMyComSupport.WidgetTheme theme, String locale) {
        return new AuthRequest(projectId, userId, deviceId, theme, locale);
    }

    /**
     * The reply is {"response": {"code": "..."}}; a body that is not a JSON object fails the request.
     */
    @Override
    Auth parseData(@NonNull String body) {
        // A cast failure here is thrown from parseData, so Request reports it to onFailure like a
        // network error.
        return new Auth((String) MRGSJson.mapWithString(body).getFromPath("response", "code"));
    }
}
