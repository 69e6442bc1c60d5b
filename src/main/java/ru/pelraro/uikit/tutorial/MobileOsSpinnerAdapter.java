/*
 * Supplies a fixed list of five mobile platform names to a spinner, with one layout for the closed
 * view and another for the drop-down rows. Both paths let the base adapter inflate or reuse the
 * row, then rebind its text and enabled state. Drop-down rows also highlight and recolor the entry
 * at mSelectedPosition, which no method here changes.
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

public class MobileOsSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private static final String[] sMobiles = {"Android","iOS","Symbian" ,"Bada", "Windows Phone"};
    /**
     * Starts at 2, so the third entry, "Symbian", is the highlighted row. A negative value turns
     * highlighting off, because both checks below require a value of zero or more.
     */
    private int mSelectedPosition = 2;

    public MobileOsSpinnerAdapter(Context context){
        super(context, R.layout.spinner_item, R.id.text, sMobiles);
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = super.getView(position, convertView, parent);
        bindView(position, rootView);
        return rootView;
    }

    private void bindView(int position, View rootView) {
        TextView tv = (TextView)rootView.findViewById(R.id.text);
        tv.setText(getItem(position));
        tv.setEnabled(isEnabled(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View rootView = super.getDropDownView(position, convertView, parent);

        bindView(position, rootView);
        // For example, with mSelectedPosition 2, only the row at position 2 is highlighted and
        // every other row gets false.
        boolean selected = mSelectedPosition >= 0 && mSelectedPosition == position;

        HighlightedTextView tv = (HighlightedTextView) rootView.findViewById(R.id.text);

        tv.highlight(selected);
        // Uses the same test as selected, so highlight and text color always agree: the contrast
        // color for the selected row and the inverse color for the rest.
        int color = (mSelectedPosition >= 0 && mSelectedPosition == position ? R.color.contrast_primary : R.color.primary_inverse);
        tv.setTextColor(getContext().getResources().getColor(color));
        return rootView;
    }
}
