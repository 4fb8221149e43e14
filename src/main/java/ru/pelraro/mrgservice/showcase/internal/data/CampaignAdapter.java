/*
 * Shows one card per campaign from a DataSource: the image decoded from its cached file and, in
 * debug mode, the campaign id. Clicks go through the base class listener. The showcase calls
 * onStop to clear the images of the visible cards and onStart to bind them again.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.pelraro.mrgservice.showcase.R;
import ru.pelraro.mrgservice.showcase.internal.common.ClickableRecyclerAdapter;

public class CampaignAdapter extends ClickableRecyclerAdapter<CampaignAdapter.CardHolder> {

    private final Context context;
    private final DataSource dataSource;
    private final boolean isDebugModeEnabled;
    /**
     * Set when the adapter is attached; onStop does nothing before that.
     */
    private RecyclerView recyclerView;

    static class CardHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView campaignId;

        CardHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.mrgs_card_image);
            campaignId = itemView.findViewById(R.id.mrgs_card_campaign_id);
        }
    }

    public CampaignAdapter(Context context, DataSource dataSource, boolean isDebugModeEnabled) {
        this.context = context;
        this.dataSource = dataSource;
        this.isDebugModeEnabled = isDebugModeEnabled;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself.
        CardHolder holder = new CardHolder(LayoutInflater.from(context).inflate(R.layout.mrgs_showcase_card, parent, false));
        setClickable(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        // decodeFile returns null for a missing or undecodable file, and setImageBitmap(null) then
        // shows no image.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(dataSource.getImage(position).getAbsolutePath()));
        holder.campaignId.setText(dataSource.getCampaign(position).getId());
        // GONE, not INVISIBLE, so the id takes no space outside debug mode.
        holder.campaignId.setVisibility(isDebugModeEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return dataSource.getCount();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    // The images are released while the showcase is stopped and decoded again on start.
    public void onStart() {
        // Rebinds every item so the images cleared in onStop are decoded again.
        notifyDataSetChanged();
    }

    public void onStop() {
        if (recyclerView == null) {
            return;
        }
        // Only the children currently attached to the RecyclerView are visited.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            CardHolder holder = (CardHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            // Dropping the drawable lets the bitmap be garbage collected once nothing else refers
            // to it.
            holder.image.setImageDrawable(null);
        }
    }
}
