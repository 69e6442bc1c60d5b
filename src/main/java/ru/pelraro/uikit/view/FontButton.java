package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class FontButton extends Button {

	public FontButton(Context context) {
	    // This constructor skips applyFontAttributes, so a button created in code keeps the
	    // default typeface.
	    super(context);
	}

	public FontButton(Context context, AttributeSet attrs) {
	    this(context, attrs, android.R.attr.buttonStyle);
	}

	public FontButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    applyFontAttributes(attrs, defStyle);
	}

	public void applyFontAttributes(AttributeSet attrs, int defStyle) {
	    // Get our styled attributes
	    TypedArray attrArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontView,defStyle, 0);
	    // Inflate our font from the enum.
	    if (attrArray != null) {
	        int fontNumber = attrArray.getInt(R.styleable.FontView_font, -1);
	        // Only setup the font if we have a valid font in the array
	        if (fontNumber != -1) {
	        	String fontName = FontTextView.fontFileName(fontNumber);
	        	// Gives an asset path such as "fonts/<name>.ttf".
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
