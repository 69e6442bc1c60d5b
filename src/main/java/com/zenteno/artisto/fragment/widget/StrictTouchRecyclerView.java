/*
 * Intercepts every touch event while disabled, so its children receive none; when enabled it
 * intercepts exactly as the base RecyclerView does.
 */
package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class StrictTouchRecyclerView extends RecyclerView {

	public StrictTouchRecyclerView(Context context) {
		super(context);
	}

	public StrictTouchRecyclerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public StrictTouchRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		return !isEnabled() || super.onInterceptTouchEvent(event);
	}
}
