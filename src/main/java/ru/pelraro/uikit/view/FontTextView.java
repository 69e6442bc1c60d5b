package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class FontTextView extends TextView {

    protected String fontFamily = null;
    protected String alternateFontFamily = null;
    protected int fontStyle = Typeface.NORMAL;
    private boolean wrapHeight = false;

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontAttributes(attrs, defStyle);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context) {
        this(context, null);
    }

    public void applyFontAttributes(AttributeSet attrs, int defStyle) {
        // Get our styled attributes
        TypedArray attrValues = getContext().obtainStyledAttributes(attrs, R.styleable.FontView,
                defStyle, 0);
        if (attrValues != null) {
            // Both the primary and the alternate font go through the enum mapping; -1 means not
            // set.
            int fontNumber = attrValues.getInt(R.styleable.FontView_font, -1);
            if (fontNumber != -1) {
                fontFamily = fontFileName(fontNumber);
            }
            int alternateFontNumber = attrValues.getInt(R.styleable.FontView_emptyFont, -1);
            if (alternateFontNumber != -1) {
                alternateFontFamily = fontFileName(alternateFontNumber);
            }
            attrValues.recycle();
        }

        // Get the text style (i.e.:  bold  )
        int[] styleAttr = new int[] { android.R.attr.textStyle };
        // Read without defStyle, so textStyle from the theme's default style is not seen here.
        TypedArray values = getContext().obtainStyledAttributes(attrs, styleAttr);
        if (values != null) {
            fontStyle = values.getInt(0, Typeface.NORMAL);
            values.recycle();
        }

        // Always applies the primary font first, whatever the current text.
        applyFont();
    }

    protected void applyFont() {
        setFont(fontFamily, fontStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // During the super constructor alternateFontFamily is still null, so text set there does
        // not switch fonts.
        updateFont(lengthAfter);
    }

    // Switches to the alternate font while the text is empty
    private void updateFont(int length) {
        // Without an alternate font the typeface is never switched here.
        if (alternateFontFamily != null) {
            if (length == 0) {
                setFont(alternateFontFamily, fontStyle);
            } else {
                setFont(fontFamily, fontStyle);
            }
        }
    }

    protected void setFont(String fontFamily, int fontStyle) {
        Typeface typeface = TypefaceLoader.getTypeface(getContext(), "fonts/" + fontFamily);
        setTypeface(typeface, fontStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (wrapHeight) {
            // Height ignores padding; for example, 3 lines at a line height of 20px gives 60px.
            setHeight(getLineCount() * getLineHeight());
        }
    }

    /**
     * Maps a font enum number to a file name; for example, 0 gives Fonts.values()[0].getFont() +
     * ".ttf". Negative or too-large numbers fall back to index 1, so Fonts needs at least two
     * entries. Callers add the "fonts/" prefix.
     */
    public static String fontFileName(int fontNumber) {
        StringBuffer fontFile = new StringBuffer();
        if (fontNumber >= 0 && fontNumber < Fonts.values().length) {
            fontFile.append(Fonts.values()[fontNumber].getFont()).append(".").append("ttf");
        } else {
            fontFile.append(Fonts.values()[1].getFont()).append(".").append("ttf");
        }
        return fontFile.toString();
    }

}
