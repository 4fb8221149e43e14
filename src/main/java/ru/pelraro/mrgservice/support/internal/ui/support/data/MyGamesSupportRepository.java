/*
 * Carries out both Repository calls by building a fresh request object per call from the caller's
 * arguments and executing it with the caller's callback. The class has no fields, so calls share
 * no state and may come in any order.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.data;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.requests.AuthRequest;
import ru.pelraro.mrgservice.support.internal.api.requests.SupportVersionRequest;
import ru.pelraro.mrgservice.support.internal.data.Auth;
import ru.pelraro.mrgservice.support.internal.ui.support.Repository;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

// Every request gets its ids from the caller, so the device and the params are not kept.
public class MyGamesSupportRepository implements Repository {

    public MyGamesSupportRepository(@NonNull MRGSDevice device, @NonNull MyComSupportParams params) {
    }

    @Override
    public void checkSupportVersion(String projectId, String userId, @NonNull Callback<Boolean> callback) {
        // Nothing is returned here, so a version check cannot be dropped once started; its Boolean
        // arrives only through the callback.
        SupportVersionRequest.newRequest(projectId, userId).execute(callback);
    }

    @NonNull
    @Override
    public Disposable auth(String projectId, String userId, String deviceId, @NonNull MRGSMyComSupport.WidgetTheme theme,
                           String locale, @NonNull Callback<Auth> callback) {
        // The Disposable that execute gives back is returned unchanged, so the caller holds the
        // only handle on this auth request.
        return AuthRequest.newRequest(projectId, userId, deviceId, theme, locale).execute(callback);
    }
}
