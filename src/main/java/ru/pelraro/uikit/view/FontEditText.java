package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class FontEditText extends EditText {

	/**
	 * Holds the path returned by applyFont; null when the layout sets no font.
	 */
	private String fontPath;

	public FontEditText(Context context) {
	    this(context, null);
	}

	public FontEditText(Context context, AttributeSet attrs) {
	    // Passes no default style attribute, so EditText supplies its own.
	    super(context, attrs);
	    fontPath = applyFont(getContext(), this, attrs);
	}
	
	/**
	 * Static so any TextView can reuse it; the returned path has the form "fonts/<name>.ttf".
	 */
	public static String applyFont(Context context, TextView textView, AttributeSet attrs) {
		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.FontView, 
				android.R.attr.editTextStyle, 0);
		// Inflate our font from the enum.
		if (attrArray != null) {
			int fontNumber = attrArray.getInt(R.styleable.FontView_font, -1);
			// Only setup the font if we have a valid font in the array
			if (fontNumber != -1) {
				String fontName = FontTextView.fontFileName(fontNumber);
				fontName = "fonts/" + fontName;
				// Load the typeface for the font file
				Typeface typeface = TypefaceLoader.getTypeface(context, fontName);

				// Use our constructed typeface
				textView.setTypeface(typeface);

				attrArray.recycle();
				
				return fontName;
			}
			attrArray.recycle();
		}
		
		return null;
	}
}
