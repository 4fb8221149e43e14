/*
 * Gets a support login code and turns it into the page URL the view loads. auth() uses a preset
 * code from extraParams when there is one. Otherwise it needs a current user id, resolves theme
 * and locale, fetches the OpenUDID and calls repository.auth with itself as the callback.
 * onResponse or onFailure then either builds a home or category URL and calls view.onLogin, or
 * logs and calls view.onError then view.finish. After detach() the pending request is cancelled
 * and no result reaches a view.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.api.Response;
import ru.pelraro.mrgservice.support.internal.data.Auth;
import ru.pelraro.mrgservice.support.internal.ui.support.Repository;
import ru.pelraro.mrgservice.support.internal.utils.ThemeUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

public class SupportPresenterV2 implements Callback<Auth>, SupportContractV2.Presenter {

    private static final String TAG = "SupportPresenterV2";

    /**
     * Nullable because detach clears it; every callback checks it before use.
     */
    @Nullable
    private SupportContractV2.View view;
    private Repository repository;
    private MyComSupportParams extraParams;
    @Nullable
    private Disposable disposable;

    public static SupportContractV2.Presenter newInstance(@NonNull SupportContractV2.View view,
                                                          @NonNull Repository repository,
                                                          @NonNull MyComSupportParams extraParams) {
        return new SupportPresenterV2(view, repository, extraParams);
    }

    private SupportPresenterV2(@NonNull SupportContractV2.View view,
                               @NonNull Repository repository,
                               @NonNull MyComSupportParams extraParams) {
        this.view = view;
        this.repository = repository;
        this.extraParams = extraParams;
        // Registering with the view here means creating the presenter is what links the pair.
        this.view.setPresenter(this);
    }

    @Override
    public void auth() {
        MRGSLog.function();

        final MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();
        if (myComSupport == null) {
            finishWithLog("MyGamesSupport is null");
            return;
        }
        // A preset code skips the user lookup and the network request.
        if (MRGSStringUtils.isNotEmpty(extraParams.getCode())) {
            onAuth(extraParams.getCode());
            return;
        }

        final String projectId = myComSupport.getProjectId();
        final String userId = MRGSUsers.instance().getCurrentUserId();

        // This check comes after the preset-code branch, so a preset code works even without a
        // current user.
        if (MRGSStringUtils.isEmpty(userId)) {
            finishWithLog("userId cannot be null or empty");
            return;
        }

        final MRGSMyComSupport.WidgetTheme widgetTheme = getWidgetTheme(myComSupport);

        final String locale = extraParams.getLocalizationLanguage();

        // The OpenUDID arrives through a callback. view is checked at that point because detach
        // may have run in the meantime, and then no request is started.
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                if (view != null) {
                    disposable = repository.auth(projectId, userId, openUDID, widgetTheme, locale, SupportPresenterV2.this);
                }
            }
        });
    }

    @NonNull
    private MRGSMyComSupport.WidgetTheme getWidgetTheme(@NonNull MRGSMyComSupport myComSupport) {
        MRGSMyComSupport.WidgetTheme widgetTheme = myComSupport.getWidgetTheme();

        // SYSTEM is replaced with the current OS theme read from the app context. Other themes
        // pass through unchanged.
        if (widgetTheme == MRGSMyComSupport.WidgetTheme.SYSTEM) {
            widgetTheme = ThemeUtils.getCurrentOsTheme(MRGService.getAppContext());
        }

        return widgetTheme;
    }

    @NonNull
    @Override
    public MyComSupportParams getExtraParams() {
        return extraParams;
    }

    @Override
    public void detach() {
        view = null;
        // Cancelling and clearing the handle makes a second detach a no-op.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onResponse(@NonNull Response<Auth> response) {
        final Auth result = response.getData();
        if (result == null) {
            finishWithLog("Login is null");
            return;
        }

        // Null data and an empty code both end the screen, each with its own log message.
        if (MRGSStringUtils.isEmpty(result.code)) {
            finishWithLog("Login code is empty");
            return;
        }

        onAuth(result.code);
    }

    private void onAuth(@NonNull String code) {

        final String category = extraParams.getCategory();

        final Uri uri;

        // A non-empty category gives the category page for this code; otherwise the home page is
        // used.
        if (MRGSStringUtils.isNotEmpty(category)) {
            uri = MyGamesSupportApi.category(code, category);
        } else {
            uri = MyGamesSupportApi.home(code);
        }

        final MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();
        // Without a support instance the branch is empty, so the fragment sets no oprdev cookie.
        final String supportBranch = myComSupport != null ? myComSupport.getSupportBranch() : "";

        if (view != null) {
            view.onLogin(uri.toString(), supportBranch);
        }
    }

    @Override
    public void onFailure(@NonNull Throwable e) {
        String message = e.getMessage();
        if (message == null) {
            message = "unknown";
        }
        finishWithLog(message);
    }


    private void finishWithLog(@NonNull String message) {
        MRGSLog.error(TAG + " " + message);
        if (view != null) {
            view.onError(message);
            // On the fragment, onError broadcasts the message with ERROR, then finish sends a
            // second CALLBACK without it and finishes the activity.
            view.finish();
        }
    }

}
