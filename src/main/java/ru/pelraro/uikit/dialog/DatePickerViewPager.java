/*
 * A ViewPager whose swiping can be switched off and which opens on item 1000 for each new adapter.
 * Its height is the first child's measured height times the visible_page_count resource, and that
 * child height is cached after the first measure.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.pelraro.uikit.R;

public class DatePickerViewPager extends ViewPager {
	/**
	 * Replaces View's enabled state for touches: while false, neither touch handler takes swipes.
	 */
	private boolean enabled = true;
	private int childHeight = 0;

	public DatePickerViewPager(Context context) {
		super(context);
	}

	public DatePickerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		// ViewPager clamps this to the last item when the adapter has fewer items.
		setCurrentItem(1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return enabled
				? super.onTouchEvent(event)
				: false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return enabled
				? super.onInterceptTouchEvent(event)
				: false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() > 0) {
			if (childHeight == 0) {
				View child = getChildAt(0);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						getMeasuredWidth(), MeasureSpec.EXACTLY);
				child.measure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				childHeight = child.getMeasuredHeight();
			}
		}
		// Example: a 48 px child and a count of 3 give an exact height of 144 px. While
		// childHeight is still 0 and there are no children, the height is 0.
		super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(childHeight * getVisiblePageCount(),
						MeasureSpec.EXACTLY));
	}

	private int getVisiblePageCount() {
		return getResources().getInteger(R.integer.visible_page_count);
	}
}
