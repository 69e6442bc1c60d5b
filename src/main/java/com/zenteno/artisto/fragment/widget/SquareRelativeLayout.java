/*
 * Keeps a FrameLayout square: its height is forced to the width from the width measure spec, and
 * each child is measured and laid out to fill the whole square.
 */
package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * square-shaped layout whose height always equals its measured width
 */
public class SquareRelativeLayout extends FrameLayout {

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//force square
		int height = MeasureSpec.getSize(widthMeasureSpec);
		// Uses the spec size whatever its mode and ignores heightMeasureSpec, so the view takes
		// the full width offered even under AT_MOST.
		setMeasuredDimension(height,
				height); //square size
		// An EXACTLY spec makes each child exactly the square size, whatever its own layout
		// params.
		int squareSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(squareSpec, squareSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after the FrameLayout pass and moves each child to 0,0, spanning the view's own
		// size, which overrides gravity and margins.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0,     // Left
					0,   // Top
					right - left,    // Right
					bottom - top);  // Bottom
		}
	}
}
