/*
 * A text view that switches between two configured typefaces and styles when it is toggled
 * highlighted, and adds the stateHighlighted drawable state while highlighted. Attributes are read
 * once in the constructor into fields; setHighlighted later applies the matching pair and
 * refreshes the drawable state.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class HighlightedTextView extends TextView {

    private Typeface highlightedTypeface;
    private Typeface normalTypeface;
    private boolean highlighted = false;

    private int highlightedStyle = Typeface.NORMAL;
    private int normalStyle = Typeface.NORMAL;

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void loadAttributes(Context context, AttributeSet attrs) {
        // Font enums come from highlightedFont and normalFont; an unset one yields -1 and so a
        // null typeface from loadTypeface.
        TypedArray highlightAttrValues = context.obtainStyledAttributes(attrs, R.styleable.HighlightedTextView);
        TypedArray commonAttrValues = context.obtainStyledAttributes(attrs, R.styleable.FontView);
        if (commonAttrValues != null) {
            highlightedTypeface = loadTypeface(highlightAttrValues.getInt(R.styleable.HighlightedTextView_highlightedFont, -1));
            normalTypeface = loadTypeface(highlightAttrValues.getInt(R.styleable.HighlightedTextView_normalFont, -1));
            commonAttrValues.recycle();
        }
        if (highlightAttrValues != null) {
            // Styles default to Typeface.NORMAL when they are not given.
            highlightedStyle = highlightAttrValues.getInt(R.styleable.HighlightedTextView_highlightedStyle, Typeface.NORMAL);
            normalStyle = highlightAttrValues.getInt(R.styleable.HighlightedTextView_normalStyle, Typeface.NORMAL);
            highlightAttrValues.recycle();
        }
    }

    public void setHighlighted(boolean highlighted) {
        // Acting only on a change skips redundant work; since the constructor applies neither
        // pair, calling setHighlighted(false) on a new view changes nothing.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            applyHighlight(this.highlighted);
            // Refreshing makes onCreateDrawableState run again, so stateHighlighted is added or
            // dropped.
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one slot for stateHighlighted, which is merged in only while highlighted.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if(highlighted) {
            int[] highlightStateSet = {R.attr.stateHighlighted};
            mergeDrawableStates(drawableState, highlightStateSet);
        }
        return drawableState;
    }

    protected void applyHighlight(boolean highlighted) {
        if (highlighted) {
            setTypeface(highlightedTypeface, highlightedStyle);
        } else {
            setTypeface(normalTypeface, normalStyle);
        }
    }

    /**
     * Maps the enum number to a file under fonts/ via FontTextView.fontFileName and loads it
     * through TypefaceLoader; -1 returns null.
     */
    private Typeface loadTypeface(int fontNumber) {
        if (fontNumber != -1) {
            String fontName = FontTextView.fontFileName(fontNumber);
            fontName = "fonts/" + fontName;
            return TypefaceLoader.getTypeface(getContext(), fontName);
        }
        return null;
    }

}
