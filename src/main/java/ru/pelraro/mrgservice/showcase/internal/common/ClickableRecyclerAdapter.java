/*
 * Base adapter that sends a tap on a row to one listener, together with the row's current
 * position. Subclasses call setClickable on each new holder, as CampaignAdapter does in
 * onCreateViewHolder, so the listener is attached once per holder and not on every bind.
 */
package ru.pelraro.mrgservice.showcase.internal.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    protected void setClickable(final VH holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays correct after items move;
                // NO_POSITION during a pending layout or a removal skips the call.
                int position = holder.getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }
}
