/*
 * Adds a scroll listener to the usual centre snapping, so the presenter hears the adapter position
 * of the card that ends up centred each time the list comes to rest.
 */
package ru.pelraro.mrgservice.showcase.internal.ui.showcase;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Centers a card when scrolling stops and reports its position.
 */
public class ShowcaseSnapHelper extends LinearSnapHelper {

    private final Contract.Presenter presenter;

    public ShowcaseSnapHelper(Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        // The superclass does the snapping; null only detaches it, and then no listener is added.
        super.attachToRecyclerView(recyclerView);
        if (recyclerView == null) {
            return;
        }
        // Each non-null attach adds another listener; none is removed here.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only the idle state counts, after the snap has settled, so the presenter hears
                // nothing while the user drags or the list flings.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || presenter == null) {
                    return;
                }
                View snapView = findSnapView(recyclerView.getLayoutManager());
                if (snapView != null) {
                    presenter.onSnapToPosition(recyclerView.getChildAdapterPosition(snapView));
                }
            }
        });
    }
}
