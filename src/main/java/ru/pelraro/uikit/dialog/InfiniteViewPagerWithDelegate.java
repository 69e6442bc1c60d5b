/*
 * An InfiniteViewPager that hands its current item, enabled state, adapter and page-change
 * listener to a DatePickerViewPager when one is set, and handles them itself while that field is
 * null. The current-item getter and setter both go to the same pager, so they stay consistent.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.roomorama.caldroid.CaldroidFragment;

public class InfiniteViewPagerWithDelegate extends InfiniteViewPager {
	/**
	 * When non-null, all five overrides act on this pager instead of on this view.
	 */
	private DatePickerViewPager datePicker;
	private CaldroidFragment.DatePageChangeListener pageChangeListener;

	public InfiniteViewPagerWithDelegate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfiniteViewPagerWithDelegate(Context context) {
		super(context);
	}

	@Override
	public int getCurrentItem() {
		if (datePicker == null) {
			return super.getCurrentItem();
		}
		return datePicker.getCurrentItem();
	}

	@Override
	public void setCurrentItem(int item) {
		if (datePicker == null) {
			super.setCurrentItem(item);
		} else {
			datePicker.setCurrentItem(item);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (datePicker == null) {
			super.setEnabled(enabled);
		} else {
			// With a delegate, this view's own enabled state is left as it is.
			datePicker.setEnabled(enabled);
		}
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (datePicker == null) {
			super.setAdapter(adapter);
		} else {
			// Through the delegate, a new adapter also moves the pager to item 1000.
			datePicker.setAdapter(adapter);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		if (datePicker == null) {
			// Without a delegate the listener is stored and registered on this pager. It must be a
			// CaldroidFragment.DatePageChangeListener, or the cast throws ClassCastException.
			pageChangeListener = (CaldroidFragment.DatePageChangeListener) listener;
			super.setOnPageChangeListener(listener);
		} else {
			datePicker.setOnPageChangeListener(listener);
		}
	}
}
