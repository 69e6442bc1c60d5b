/*
 * A calendar cell view that picks its typeface from the FontView font attribute at construction.
 * The static applyFont reads that attribute, maps its enum number to a file name via
 * FontTextView.fontFileName, loads the file under fonts/ through TypefaceLoader and sets it on the
 * given TextView.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.roomorama.caldroid.CellView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypefaceLoader;

public class FontCellView extends  CellView{

    public FontCellView(Context context) {
        this(context, null);
    }

    public FontCellView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(getContext(), this, attrs);
    }

    /**
     * Returns the asset path it used, which is fonts/ plus the mapped name, or null when the
     * attribute is absent (-1) or no attributes were obtained.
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

                // The TypedArray is recycled on both paths before returning.
                attrArray.recycle();
                
                return fontName;
            }
            attrArray.recycle();
        }
        
        return null;
    }
}
