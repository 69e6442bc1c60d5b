/*
 * Supplies the tutorial's platform spinner: a fixed list of five names, shown with spinner_item in
 * the closed spinner and spinner_dropdown_item in the list. Both views set their text and enabled
 * state through bindItemView. Dropdown rows also mark the row at selectedPosition as highlighted
 * and give it its own text color.
 */
package ru.pelraro.uikit.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.view.HighlightedTextView;

public class TutorialSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	private static final String[] PLATFORMS = {
			"Android", "iOS", "Symbian", "Bada", "Windows Phone"
	};

	/**
	 * Zero-based row that the dropdown highlights, here the third name; a negative value
	 * highlights no row.
	 */
	private int selectedPosition = 2;

	public TutorialSpinnerAdapter(Context context) {
		super(context, R.layout.spinner_item, R.id.spinner_text, PLATFORMS);
		setDropDownViewResource(R.layout.spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		bindItemView(position, view);
		return view;
	}

	private void bindItemView(int position, View view) {
		final TextView textView = (TextView) view.findViewById(R.id.spinner_text);
		textView.setText(getItem(position));
		if (isEnabled(position)) {
			textView.setEnabled(true);
		} else {
			textView.setEnabled(false);
		}
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		final View view = super.getDropDownView(position, convertView, parent);
		bindItemView(position, view);
		// With selectedPosition 2, row 2 gets highlighting and the highlighted_text color, and
		// rows 0, 1, 3 and 4 get normal_text.
		final boolean selected = selectedPosition >= 0 && selectedPosition == position;
		((HighlightedTextView) view.findViewById(R.id.spinner_text))
				.setHighlighted(selected);

		final int colorId = selectedPosition >= 0 && selectedPosition == position
				? R.color.highlighted_text : R.color.normal_text;
		((TextView) view.findViewById(R.id.spinner_text)).setTextColor(
				getContext().getResources().getColor(colorId));

		return view;
	}
}
