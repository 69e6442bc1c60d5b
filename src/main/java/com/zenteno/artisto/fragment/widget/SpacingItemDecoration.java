package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.smaper.artisto.R;

/**
 * An even gap between the items of a horizontal list: half of it on each side of every item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public SpacingItemDecoration(Context context) {
        halfSpacing = context.getResources().getDimensionPixelOffset(R.dimen.mask_list_spacing) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = halfSpacing;
        outRect.right = halfSpacing;
    }
}
