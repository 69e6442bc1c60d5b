/*
 * Adds horizontal padding to a list of filter items: a leading pad before the first item, a gap
 * before each later item, and a trailing pad after the last. For example, with three items the
 * left offsets are first, spacing, spacing and the right offsets are 0, 0, last. A single item
 * gets both pads. Top and bottom are left untouched.
 */
package com.zenteno.artisto.fragment.filterlist;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.smaper.artisto.R;

public class FilterItemDecoration extends RecyclerView.ItemDecoration {

    private final int firstPadding;
    private final int spacing;
    private final int lastPadding;
    private final int noPadding;

    public FilterItemDecoration(Context context) {
        firstPadding = context.getResources().getDimensionPixelOffset(R.dimen.first_padding);
        spacing = context.getResources().getDimensionPixelOffset(R.dimen.spaces);
        lastPadding = context.getResources().getDimensionPixelOffset(R.dimen.first_padding);
        noPadding = 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildPosition(view);
        final boolean isFirstItem = itemPosition == 0;
        final boolean isLastItem = itemPosition == parent.getAdapter().getItemCount() - 1;
        outRect.left = isFirstItem ? firstPadding : spacing;
        outRect.right = isLastItem ? lastPadding : noPadding;
    }
}
