/*
 * Spreads equal gaps across a grid of spanCount columns and gives every cell the same total
 * horizontal offset, so all columns keep the same width. The column is position % spanCount, which
 * assumes each item takes exactly one span. With includeEdge, the outer edges also get the full
 * spacing.
 */
package com.zenteno.artisto.fragment.filterlist;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            // For example, with spanCount 3 and spacing 30, the left/right offsets are 30/10,
            // 20/20 and 10/30. Neighbouring cells add up to 30 per gap, and every cell totals 40.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // For example, with spanCount 3 and spacing 30, the offsets are 0/20, 10/10 and 20/0,
            // giving 30-pixel inner gaps and no outer edge.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
