package ru.pelraro.mrgservice.showcase.internal.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the first and the last card scroll to the middle. Cards have a fixed layout width.
 */
public class BoundsOffsetDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int offset = (parent.getWidth() - view.getLayoutParams().width) / 2;
        if (position == 0) {
            outRect.left = offset;
        }
        if (position == state.getItemCount() - 1) {
            outRect.right = offset;
        }
    }
}
