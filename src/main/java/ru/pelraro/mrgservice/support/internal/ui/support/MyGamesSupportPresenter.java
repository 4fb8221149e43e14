/*
 * Decides between the old and new support screens for the AUTO case. It checks that support is
 * configured and that a current user id exists, asks the repository, and maps the boolean answer
 * to V1 or V2 on the view. If a precondition fails or the request fails, it reports the message to
 * the view and finishes it.
 */
package ru.pelraro.mrgservice.support.internal.ui.support;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Response;
import ru.pelraro.mrgservice.support.internal.common.SupportVersion;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MyGamesSupportPresenter implements Callback<Boolean>, MyGamesSupportContract.Presenter {
    private static final String TAG = MyGamesSupportPresenter.class.getSimpleName();

    private Repository repository;
    private MyGamesSupportContract.View view;

    private MyGamesSupportPresenter(MyGamesSupportContract.View view, @NonNull Repository repository) {
        this.view = view;
        this.repository = repository;
        // Registering here means the view holds a presenter as soon as newInstance returns.
        this.view.setPresenter(this);
    }

    public static MyGamesSupportContract.Presenter newInstance(MyGamesSupportContract.View view, @NonNull Repository repository) {
        return new MyGamesSupportPresenter(view, repository);
    }

    @Override
    public void checkSupportVersion() {
        MRGSLog.function();

        MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();
        if (null == myComSupport) {
            finishWithLog("MyGamesSupport is null");
            return;
        }

        String projectId = myComSupport.getProjectId();
        String userId = MRGSUsers.instance().getCurrentUserId();

        if (MRGSStringUtils.isEmpty(userId)) {
            finishWithLog("userId cannot be null or empty");
            return;
        }

        repository.checkSupportVersion(projectId, userId, this);
    }

    @Override
    public void onResponse(@NonNull Response<Boolean> response) {
        MRGSLog.function();
        MRGSLog.vp(TAG + " onResponse() " + response);

        // A null data value counts as false, so only an explicit true selects V2.
        if (null != response.getData() && response.getData()) {
            view.onSupportVersionChanged(SupportVersion.V2);
        } else {
            view.onSupportVersionChanged(SupportVersion.V1);
        }
    }

    @Override
    public void onFailure(Throwable e) {
        MRGSLog.function();

        String msg = e.getMessage();
        // An empty exception message is replaced with a generic one before it is reported.
        finishWithLog(MRGSStringUtils.isEmpty(msg) ? "Unknown error" : msg);
    }

    private void finishWithLog(@NonNull String msg) {
        MRGSLog.error(TAG + " " + msg);
        // The activity's onError only broadcasts the message, so finish is called next to close
        // the view.
        view.onError(msg);
        view.finish();
    }
}
