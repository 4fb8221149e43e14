/*
 * Splits the showcase screen into a passive View, which shows content and outcomes and can close
 * itself, and a Presenter fed by lifecycle events, attach and detach, close taps and the position
 * of the centred card.
 */
package ru.pelraro.mrgservice.showcase.internal.ui.showcase;

import androidx.recyclerview.widget.RecyclerView;

public interface Contract {

    interface View {
        void setPresenter(Presenter presenter);

        void showContent(RecyclerView.Adapter<?> adapter);

        void showCloseButton();

        void hideCloseButton();

        void onNoAds();

        void onLoadFailedAds();

        void dismiss();
    }

    interface Presenter {
        void loadContent();

        void onStart();

        void onResume();

        void onStop();

        void onAttach(View view);

        void onDetach();

        void onClose();

        void onSnapToPosition(int position);
    }
}
