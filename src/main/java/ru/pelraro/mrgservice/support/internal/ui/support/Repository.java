/*
 * Declares the two support requests. The version check answers a Boolean only through its
 * callback. The auth request answers an Auth through its callback and also returns a Disposable,
 * which the caller keeps for that one request.
 */
package ru.pelraro.mrgservice.support.internal.ui.support;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.data.Auth;

public interface Repository {
    void checkSupportVersion(String projectId, String userId, @NonNull Callback<Boolean> callback);

    @NonNull
    Disposable auth(String projectId, String userId, String deviceId, @NonNull MRGSMyComSupport.WidgetTheme theme,
                    String locale, @NonNull Callback<Auth> callback);
}
