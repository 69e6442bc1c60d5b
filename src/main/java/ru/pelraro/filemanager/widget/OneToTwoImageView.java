/*
 * A center-cropped, rotatable image view whose height is half its measured width. onMeasure takes
 * the width from the parent's width spec and sets the height to half of it. onSizeChanged passes
 * the same derived height on, so the parent class builds its matrix for that two-to-one size.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OneToTwoImageView")
public class OneToTwoImageView extends CropCenterAndRotateImageView {

    @SuppressWarnings("UnusedDeclaration")
    private static final Log LOG = Log.getLog(OneToTwoImageView.class);

    @SuppressWarnings({"UnusedDeclaration"})
    public OneToTwoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public OneToTwoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public OneToTwoImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int d = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Integer division rounds down, so a width of 301 gives a height of 150.
        setMeasuredDimension(d, d / 2);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newWidth / 2, oldWidth, oldHeight);
    }
}
