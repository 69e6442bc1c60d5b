package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class FontAutoCompleteTextView extends AutoCompleteTextView {

	public FontAutoCompleteTextView(Context context) {
	    this(context, null);
	}

	public FontAutoCompleteTextView(Context context, AttributeSet attrs) {
	    this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}

	public FontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    // Runs after super, so a font from the attributes replaces any typeface set by the style
	    // or textAppearance.
	    applyFontAttributes(attrs);
	}

	/**
	 * A font value of -1 means the attribute is absent; the typeface from the style is then left
	 * untouched.
	 */
	public void applyFontAttributes(AttributeSet attrs) {
	    // Get our styled attributes
	    TypedArray attrArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontView);
	    // Inflate our font from the enum.
	    if (attrArray != null) {
	        int fontNumber = attrArray.getInt(R.styleable.FontView_font, -1);
	        // Only setup the font if we have a valid font in the array
	        if (fontNumber != -1) {
	        	// Out-of-range numbers map to a fallback entry instead of failing.
	        	String fontName = FontTextView.fontFileName(fontNumber);
	        	fontName = "fonts/" + fontName;
	            // Load the typeface for the font file
	            Typeface typeface = TypefaceLoader.getTypeface(getContext(), fontName);
	
	            // Use our constructed typeface
	            setTypeface(typeface);
	        }
	        attrArray.recycle();
	    }
	}
}
