/*
 * ErrorTextView whose constructor applies a font through FontEditText.applyFont, using the view's
 * context and its XML attributes. The shorter constructors pass null attributes and style 0 to the
 * three-argument one.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;

public class FontErrorTextView extends ErrorTextView {


    public FontErrorTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        FontEditText.applyFont(getContext(), this, attrs);
    }

    public FontErrorTextView(Context context) {
        this(context, null);
    }

    public FontErrorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

}
