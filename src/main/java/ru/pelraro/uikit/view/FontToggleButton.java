/*
 * A toggle button that can show a custom typeface picked by the FontView styleable's font
 * attribute. Only the constructors that take attributes read it, after the superclass has applied
 * the style, so the single-argument constructor keeps the default typeface.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class FontToggleButton extends ToggleButton {
	public FontToggleButton(Context context) {
		super(context);
	}

	public FontToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}

	public FontToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}

	public void readAttributes(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontView, defStyle, 0);
		if (a != null) {
			int fontId = a.getInt(R.styleable.FontView_font, -1);
			// A value of -1 means the attribute is unset; any other value becomes a file name
			// under fonts/ via FontTextView.
			if (fontId != -1) {
				Typeface typeface = TypefaceLoader.getTypeface(getContext(), "fonts/" + FontTextView.fontFileName(fontId));
				setTypeface(typeface);
			}
			a.recycle();
		}
	}
}
