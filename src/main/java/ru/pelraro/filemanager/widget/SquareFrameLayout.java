/*
 * A FrameLayout made square, with each side equal to the width it would measure to normally.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SquareFrameLayout")
public class SquareFrameLayout extends FrameLayout {

    private static final Log LOG = Log.getLog(SquareFrameLayout.class);

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass finds the width the parent allows for this layout and its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // The height takes the measured width, which is what makes the layout square.
        int measuredHeight = getMeasuredWidth();
        setMeasuredDimension(measuredWidth, measuredHeight);
        // Measuring again with exact specs makes the children lay out inside the square rather
        // than inside the first-pass size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        LOG.v("onMeasure width=" + measuredWidth + " height=" + measuredHeight);
    }
}
