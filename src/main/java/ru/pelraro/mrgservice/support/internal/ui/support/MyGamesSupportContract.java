/*
 * Pairs a support view with a presenter that checks the support version to show. The view hears
 * back through a version change, an error message or finish.
 */
package ru.pelraro.mrgservice.support.internal.ui.support;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.support.internal.common.SupportVersion;

public interface MyGamesSupportContract {
    interface View {
        void setPresenter(Presenter presenter);

        void onSupportVersionChanged(@NonNull SupportVersion version);

        void onError(@NonNull String error);

        void finish();
    }

    interface Presenter {
        void checkSupportVersion();
    }
}
