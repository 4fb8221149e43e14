/*
 * Splits the V2 support screen into a view and a presenter. The presenter runs auth, offers the
 * params and can detach, and the view hears a login URL with oprdev, an error or finish.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.utils.MyComSupportParams;

public interface SupportContractV2 {
    interface View {
        void setPresenter(@Nullable Presenter presenter);

        void onLogin(@NonNull String url, @NonNull String oprdev);

        void onError(@NonNull String message);

        void finish();
    }

    interface Presenter {
        void auth();

        @NonNull
        MyComSupportParams getExtraParams();

        void detach();
    }
}
