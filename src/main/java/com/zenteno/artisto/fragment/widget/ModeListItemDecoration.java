package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.smaper.artisto.R;

/**
 * Sets the mode labels off the views above and below the list. The list spans its width, so no
 * gap is put between the labels.
 */
public class ModeListItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ModeListItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelOffset(R.dimen.mode_list_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spacing;
        outRect.bottom = spacing;
    }
}
