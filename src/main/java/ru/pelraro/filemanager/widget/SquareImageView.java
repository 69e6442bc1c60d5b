/*
 * A center-cropped, rotatable image view kept square. onMeasure sizes both sides from the width
 * spec alone. onSizeChanged forwards the width as the height, so the parent class sees the same
 * square size.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SquareImageView")
public class SquareImageView extends CropCenterAndRotateImageView {

    @SuppressWarnings("UnusedDeclaration")
    private static final Log LOG = Log.getLog(SquareImageView.class);

    @SuppressWarnings("UnusedDeclaration")
    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("UnusedDeclaration")
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored. With an EXACTLY or AT_MOST width spec the side is the spec
        // size; otherwise it is the suggested minimum width.
        int d = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(d, d);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newWidth, oldWidth, oldHeight);
    }
}
