/*
 * A radio button whose typeface comes from the FontView font attribute and whose style comes from
 * android:textStyle. applyFontAttributes, run by the constructor, stores both in fields and then
 * calls applyFont, which subclasses may override or bypass through setFont.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class FontRadioButton extends RadioButton {

    protected String fontName = null;
    protected int fontStyle = Typeface.NORMAL;

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAttributes(attrs);
    }

    public FontRadioButton(Context context) {
        this(context, null);
    }

    public void applyFontAttributes(AttributeSet attrs) {
        // Get our styled attributes
        TypedArray attrValues = getContext().obtainStyledAttributes(attrs, R.styleable.FontView, android.R.attr.radioButtonStyle,0);
        if (attrValues != null) {
            // The font is an enum number mapped through fontFileName; -1 means not set.
            int fontNumber = attrValues.getInt(R.styleable.FontView_font, -1);
            if (fontNumber != -1) {
                fontName = FontTextView.fontFileName(fontNumber);
            }
            attrValues.recycle();
        }
        // Get the text style (i.e.:  bold  )
        int[] styleAttr = new int[] { android.R.attr.textStyle };
        // textStyle is read with a separate one-element array, so it sits at index 0; a missing
        // value gives Typeface.NORMAL.
        TypedArray values = getContext().obtainStyledAttributes(attrs, styleAttr);
        if (values != null) {
            fontStyle = values.getInt(0, Typeface.NORMAL);
            values.recycle();
        }

        applyFont();
    }

    protected void applyFont() {
        setFont(fontName, fontStyle);
    }

    protected void setFont(String fontName, int fontStyle) {
        // The style is passed as its own argument, so bold set in XML, for example, is applied on
        // top of the loaded font.
        Typeface typeface = TypefaceLoader.getTypeface(getContext(), "fonts/" + fontName);
        setTypeface(typeface, fontStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The text present before restore is set again after the superclass restores state, so the
        // saved text does not replace it.
        CharSequence oldText = getText();
        super.onRestoreInstanceState(state);
        setText(oldText);
    }
}
