/*
 * Supplies a RecyclerView with exactly one item, inflated from a static layout, so the list can
 * show a loading card before the real adapter takes its place.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.pelraro.mrgservice.showcase.R;

/**
 * One loading card, shown until the campaigns are in.
 */
public class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; false for
        // attachToRoot lets the RecyclerView add the view itself.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mrgs_showcase_placeholder, parent, false)) {
        };
    }

    /**
     * The layout has no data to bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
