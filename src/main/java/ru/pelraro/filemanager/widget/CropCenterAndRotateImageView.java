/*
 * Lays out the drawable center-cropped after rotating it by a set angle, using a matrix image
 * transform. Each time the frame is set, createImageMatrix rebuilds the matrix from the drawable's
 * intrinsic size, the new view size and mRotate. A value from setRotate therefore takes effect
 * only when setFrame next runs.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.RecyclingImageView;

/**
 * Draws the image center-cropped like ImageView.ScaleType.CENTER_CROP, rotated by the given angle.
 */
public class CropCenterAndRotateImageView extends RecyclingImageView {

    /**
     * Angle in degrees passed to Matrix.postRotate; when abs(mRotate % 180) is 90, the width and
     * height used for scaling swap.
     */
    private int mRotate;

    @SuppressWarnings({"UnusedDeclaration"})
    public CropCenterAndRotateImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public CropCenterAndRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public CropCenterAndRotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRotate(int rotate) {
        mRotate = rotate;
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The matrix uses the incoming bounds for the view size, so it can be built before
        // super.setFrame applies them.
        setImageMatrix(createImageMatrix(left, top, right, bottom));
        return super.setFrame(left, top, right, bottom);
    }

    private Matrix createImageMatrix(int left, int top, int right, int bottom) {
        int dwidth = (getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth());
        int dheight = (getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight());
        int vwidth = right - left;
        int vheight = bottom - top;
        boolean swap = Math.abs(mRotate % 180) == 90;
        int rwidth = swap ? dheight : dwidth;
        int rheight = swap ? dwidth : dheight;

        // True when the rotated image is wider than the view in proportion, so height is matched
        // and the sides are cropped. For example, a 100x50 drawable rotated 90 becomes 50x100, and
        // in a 200x200 view 50*200 is not greater than 200*100. So scale is 200/50 = 4 and dy =
        // (200 - 400) / 2 = -100, which crops the top and bottom.
        boolean fits = (rwidth * vheight > vwidth * rheight);

        final float scale;
        final float dx;
        final float dy;
        if (fits) {
            scale = vheight / (float) rheight;
            dx = (vwidth - rwidth * scale) * 0.5f;
            dy = 0;
        } else {
            scale = vwidth / (float) rwidth;
            dx = 0;
            dy = (vheight - rheight * scale) * 0.5f;
        }
        Matrix matrix = new Matrix();
        // Rotates about the drawable's own centre and moves the rotated bounds to the origin before
        // scaling, so the scale and offsets below apply to the rotated image.
        matrix.postRotate(mRotate, dwidth / 2f, dheight / 2f);
        matrix.postTranslate((rwidth - dwidth) / 2f, (rheight - dheight) / 2f);
        matrix.postScale(scale, scale);
        // Adding 0.5 and casting to int snaps the centring offset to a whole pixel.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        return matrix;
    }
}
