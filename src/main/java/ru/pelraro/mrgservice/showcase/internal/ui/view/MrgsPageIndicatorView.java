/*
 * Draws one dot per item of the attached list and paints the one nearest the middle white, the
 * others gray. The item count is read when attaching or on reattach, not on every change of the
 * adapter. A scroll listener on the list moves the white dot and redraws only when the centred
 * position changes. Size and layout come from one value, a radius of 4 dp.
 */
package ru.pelraro.mrgservice.showcase.internal.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A dot per card of the attached list; the card nearest the middle is marked.
 */
public class MrgsPageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never attached to a list; only its findSnapView is used, to find the child nearest the
     * centre.
     */
    private final LinearSnapHelper centerFinder = new LinearSnapHelper();
    private final float radius;
    private RecyclerView recyclerView;
    private int count;
    private int current;

    public MrgsPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels: 8 px at density 2.
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    /**
     * Must come before any reattach, which reads this field.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                View center = centerFinder.findSnapView(recyclerView.getLayoutManager());
                // NO_POSITION is skipped, so a moment without a centred child keeps the last mark.
                int position = center != null ? recyclerView.getChildAdapterPosition(center) : RecyclerView.NO_POSITION;
                if (position != RecyclerView.NO_POSITION && position != current) {
                    current = position;
                    invalidate();
                }
            }
        });
        reattach();
    }

    // Takes the count of a new adapter.
    public void reattach() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // The count is taken once; items added later appear only after another reattach.
        count = adapter != null ? adapter.getItemCount() : 0;
        current = 0;
        // requestLayout because the measured width depends on the count.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes a slot four radii wide, its diameter plus an equal gap; at radius 8 px
        // five dots ask for 160 x 16 px.
        setMeasuredDimension(resolveSize((int) (count * 4 * radius), widthMeasureSpec),
                resolveSize((int) (2 * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the row and puts the first centre half a slot in: width 200, five dots, radius 8
        // give 20 + 16 = 36, then 68, 100, 132, 164.
        float start = (getWidth() - count * 4 * radius) / 2 + 2 * radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(start + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }
}
