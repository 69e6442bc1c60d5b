/*
 * Lays out a RecyclerView's items in a single non-scrolling row or column and sizes each item to
 * an equal share of the space inside the padding. Every path that creates item layout params
 * passes through applyItemSize, so the share is set whenever params are generated. Scrolling is
 * disabled in both directions, so all items must fit in the visible space.
 */
package com.zenteno.artisto.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * LinearLayoutManager with fixed (non scrollable) list
 * that splits the available space evenly between its items
 */
public class SpanningLinearLayoutManager extends LinearLayoutManager {

	public SpanningLinearLayoutManager(Context context) {
		super(context);
	}

	public SpanningLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	public SpanningLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		RecyclerView.LayoutParams params = super.generateDefaultLayoutParams();
		applyItemSize(params);
		return params;
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
		RecyclerView.LayoutParams params = super.generateLayoutParams(context, attrs);
		applyItemSize(params);
		return params;
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
		RecyclerView.LayoutParams params = super.generateLayoutParams(layoutParams);
		applyItemSize(params);
		return params;
	}

	/**
	 * Defers to the superclass, so params that already pass keep the size they had when generated
	 * and are not re-sized.
	 */
	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams params) {
		return super.checkLayoutParams(params);
	}

	/**
	 * Sets the width when horizontal or the height when vertical to the available space divided by
	 * the item count, rounded to the nearest pixel. For example, 1000 px over 3 items gives 333
	 * each, which totals 999. The size uses the width and count at the moment the params are
	 * generated.
	 */
	private RecyclerView.LayoutParams applyItemSize(RecyclerView.LayoutParams layoutParams) {
		if (getOrientation() == HORIZONTAL) {
			layoutParams.width = (int) Math.round(getAvailableWidth() / (double) getItemCount());
		} else if(getOrientation() == VERTICAL) {
			layoutParams.height = (int) Math.round(getAvailableHeight() / (double) getItemCount());
		}
		return layoutParams;
	}

	@Override
	public boolean canScrollVertically() {
		return false;
	}

	@Override
	public boolean canScrollHorizontally() {
		return false;
	}

	/**
	 * Width minus left and right padding; the height variant below subtracts top and bottom
	 * padding.
	 */
	private int getAvailableWidth() {
		return getWidth() - getPaddingRight() - getPaddingLeft();
	}

	private int getAvailableHeight() {
		return getHeight() - getPaddingBottom() - getPaddingTop();
	}

}
