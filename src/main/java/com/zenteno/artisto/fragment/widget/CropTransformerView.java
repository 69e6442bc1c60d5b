/*
 * Shows an image behind a centered square crop window, dimming everything outside a square or
 * circle drawn inside that window, while the inherited pan and pinch gestures move the image
 * beneath it. The crop square is the largest square centered in the view. On a fresh fit the draw
 * matrix is rotated by the set orientation and scaled so the image's shorter side fills the
 * square; on later layout passes it is moved and scaled from the old square to the new one.
 * baseRect records which square the matrix was last fitted to, and it is emptied whenever the
 * matrix is reset.
 */
package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.smaper.artisto.R;

public class CropTransformerView extends ImageTransformerView {

  private Paint overlayPaint;
  private Paint borderPaint;
  private RectF cropRect;
  private RectF baseRect;
  private int shape;
  private int orientation;

  public CropTransformerView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    cropRect = new RectF();
    baseRect = new RectF();
    overlayPaint = new Paint();
    overlayPaint.setColor(getResources().getColor(R.color.translucent_black));
    overlayPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    borderPaint = new Paint();
    borderPaint.setColor(getResources().getColor(R.color.translucent_black));
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setAntiAlias(true);
    borderPaint.setStrokeWidth(3.0f);
  }

  public CropTransformerView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CropTransformerView(final Context context) {
    this(context, null);
  }

  @Override protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    final SavedState savedState = new SavedState(superState);
    getDrawMatrix().getValues(savedState.matrixValues);
    // Saving baseRect with the matrix means a restored view holds a non-empty baseRect, so the
    // next fitMatrixToCrop rescales the restored matrix from that square instead of fitting from
    // scratch.
    savedState.savedBaseRect = baseRect;
    return savedState;
  }

  @Override protected void onRestoreInstanceState(final Parcelable state) {
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
    } else {
      final SavedState savedState = (SavedState) state;
      super.onRestoreInstanceState(savedState.getSuperState());
      getDrawMatrix().setValues(savedState.matrixValues);
      baseRect = savedState.savedBaseRect;
    }
  }

  @Override protected void drawDrawable(final Canvas canvas) {
    super.drawDrawable(canvas);
    drawCropOverlay(canvas);
  }

  /**
   * Unlike the parent, this keeps the existing matrix rather than replacing it with
   * computeBaseMatrix: the square is recomputed for the current size and the matrix is refitted to
   * it, which preserves pan and zoom relative to the crop window.
   */
  @Override protected void resetBaseMatrix() {
    updateCropRect();
    fitMatrixToCrop();
  }

  /**
   * The parent uses this only to derive the minimum scale, which is the scale that makes the
   * bitmap's shorter side equal the crop side, centered on the square; the orientation rotation is
   * not applied here.
   */
  @Override protected Matrix computeBaseMatrix() {
    final Matrix matrix = new Matrix();
    scaleToCrop(matrix);
    final RectF result = new RectF();
    matrix.mapRect(result, getBitmapRect());
    final RectF viewRect = computeCropRect();
    matrix.postTranslate(viewRect.centerX() - result.centerX(),
        viewRect.centerY() - result.centerY());
    return matrix;
  }

  /**
   * Replaces the parent's centering plus minimum-scale animation. Once baseRect equals cropRect
   * the fit step changes nothing (zero translation, scale 1), so after a gesture only the
   * centering moves the image.
   */
  @Override protected void applyConstraints() {
    fitMatrixToCrop();
    centerImage();
  }

  /**
   * Turns the image by the given degrees (the rotation its EXIF orientation asks for) and fits it
   * to the crop square again.
   */
  public void setImageOrientation(final Integer degrees) {
    orientation = degrees;
    // applyDrawable resets the matrix, which also empties baseRect, so the following fit takes the
    // fresh path that applies the new rotation; without a drawable the value waits for the next
    // image.
    if (getDrawable() != null) {
      applyDrawable(getDrawable());
    }
  }

  /** Draw matrix expressed relative to the top-left corner of the crop area. */
  public Matrix getCropMatrix() {
    final Matrix matrix = new Matrix(getDrawMatrix());
    // Shifts the result so crop-window coordinates start at 0,0; working on a copy leaves the
    // drawn matrix untouched.
    matrix.postTranslate(-cropRect.left, -cropRect.top);
    return matrix;
  }

  /**
   * Always true, so the parent's scroll handler always keeps ancestor views from taking a drag on
   * this view.
   */
  @Override public boolean canScrollHorizontally(final int direction) {
    return true;
  }

  @Override public boolean canScrollVertically(final int direction) {
    return true;
  }

  /**
   * Dragging is clamped against the crop square instead of the whole view, so a drag cannot leave
   * a gap inside the square.
   */
  @Override protected RectF getViewRect() {
    return cropRect;
  }

  @Override public float getMinSide() {
    return cropRect.width();
  }

  /**
   * Shorter side of the mapped image, so scaling by crop side over this value makes the image
   * cover the square, and pinch zoom-out stops once the shorter side would drop below the crop
   * side.
   */
  @Override protected float computeScale(final RectF displayRect) {
    return Math.min(Math.abs(displayRect.top - displayRect.bottom),
        Math.abs(displayRect.right - displayRect.left));
  }

  @Override protected void resetMatrix() {
    super.resetMatrix();
    // Emptying baseRect marks the matrix as unfitted, so the next fitMatrixToCrop starts over with
    // rotation, scale and centering.
    baseRect.setEmpty();
  }

  @Override protected void startFling(final float velocityX, final float velocityY) {
    if (!isFlingBlocked()) {
      super.startFling(velocityX, velocityY);
    }
  }

  private boolean isCircleShape() {
    return shape == 1;
  }

  private void updateCropRect() {
    cropRect.set(computeCropRect());
  }

  /**
   * A fling is allowed only when the image is taller than the view and overflows it at both the
   * top and the bottom; a 2000-pixel-tall image whose top is already at 0 cannot be flung.
   */
  private boolean isFlingBlocked() {
    final RectF displayRect = getDisplayRect();
    final float height = displayRect.height();
    final int viewHeight = getHeight();
    return height <= viewHeight || displayRect.top >= 0.0F || displayRect.bottom <= viewHeight;
  }

  /** Largest square centered in the view. */
  private RectF computeCropRect() {
    // Example: a 1080 by 1920 view gives offset 420 and the square 0,420 to 1080,1500; a 1920 by
    // 1080 view gives 420,0 to 1500,1080; a square view gives the whole view.
    final float offset = Math.abs(getHeight() - getWidth()) / 2.0F;
    final boolean portrait = getHeight() > getWidth();
    final float left = portrait ? 0.0F : offset;
    final float top = portrait ? offset : 0.0F;
    final float right = portrait ? getWidth() : getHeight() + offset;
    final float bottom = portrait ? getWidth() + offset : getHeight();
    return new RectF(left, top, right, bottom);
  }

  private void drawCropOverlay(final Canvas canvas) {
    // The drawn window is inset from the crop square by the padding dimension; a corner radius of
    // half the side turns the rounded rectangle into a circle, and zero leaves a square.
    final float radius = getMinSide() / 2.0F - getResources().getDimensionPixelSize(R.dimen.crop_avatar_circle_padding);
    canvas.save();
    final Path path = new Path();
    final RectF oval = new RectF(cropRect.centerX() - radius, cropRect.centerY() - radius,
        cropRect.centerX() + radius, cropRect.centerY() + radius);
    final float roundedRadius = isCircleShape() ? radius : 0.0F;
    path.addRoundRect(oval, roundedRadius, roundedRadius, Path.Direction.CW);
    // Taking the shape out of the full-canvas clip leaves only the area outside the shape, so the
    // fill below dims everything but the crop window.
    canvas.clipPath(path, Region.Op.DIFFERENCE);
    canvas.drawRect(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), overlayPaint);
    // Restoring before the border is drawn keeps the inner half of its stroke from being clipped
    // away.
    canvas.restore();
    canvas.drawRoundRect(oval, roundedRadius, roundedRadius, borderPaint);
  }

  private void fitMatrixToCrop() {
    final Matrix matrix = getDrawMatrix();
    if (baseRect.isEmpty()) {
      // Turned upright first, so the fit below covers the crop with the turned image.
      matrix.postRotate(orientation, getBitmapRect().centerX(), getBitmapRect().centerY());
      scaleToCrop(matrix);
      translateToCrop(matrix);
    } else {
      // Example: when the square moves from 0,420-1080,1500 to 420,0-1500,1080, the image shifts
      // 420 right and 420 up with scale 1; a square shrinking from 1080 to 720 wide also scales by
      // 720/1080 about its center.
      final float scale = cropRect.width() / baseRect.width();
      matrix.postTranslate(cropRect.centerX() - baseRect.centerX(),
          cropRect.centerY() - baseRect.centerY());
      matrix.postScale(scale, scale, cropRect.centerX(), cropRect.centerY());
    }
    // Recorded after either path so that later calls apply only the change since this fit.
    baseRect.set(cropRect);
  }

  private void scaleToCrop(final Matrix matrix) {
    final RectF result = new RectF();
    final RectF bitmapRect = getBitmapRect();
    matrix.mapRect(result, bitmapRect);
    // Example: a 4000 by 3000 bitmap under an identity matrix with a 1080 square gives scale
    // 1080/3000 = 0.36, mapping it to 1440 by 1080, so the shorter side fills the square exactly.
    final float scale = getMinSide() / computeScale(result);
    matrix.postScale(scale, scale, bitmapRect.centerX(), bitmapRect.centerY());
  }

  private void translateToCrop(final Matrix matrix) {
    final RectF resultRect = new RectF();
    matrix.mapRect(resultRect, getBitmapRect());
    // Moves the mapped image's center onto the square's center, so any overflow splits evenly
    // between both sides.
    matrix.postTranslate(cropRect.centerX() - resultRect.centerX(),
        cropRect.centerY() - resultRect.centerY());
  }

  /**
   * Carries the nine draw-matrix values and the fitted square on top of the parent's state;
   * writeToParcel and the Parcel constructor must keep the same field order.
   */
  private static class SavedState extends View.BaseSavedState {

    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          @Override public SavedState createFromParcel(final Parcel source) {
            return readSavedState(source);
          }

          @Override public SavedState[] newArray(final int size) {
            return newSavedStateArray(size);
          }

          public SavedState readSavedState(final Parcel src) {
            return new SavedState(src);
          }

          public SavedState[] newSavedStateArray(final int size) {
            return new SavedState[size];
          }
        };

    float[] matrixValues;
    RectF savedBaseRect;

    private SavedState(final Parcel in) {
      super(in);
      matrixValues = new float[9];
      in.readFloatArray(matrixValues);
      savedBaseRect = in.readParcelable(null);
    }

    SavedState(final Parcelable superState) {
      super(superState);
      matrixValues = new float[9];
    }

    @Override public void writeToParcel(final Parcel out, final int flags) {
      super.writeToParcel(out, flags);
      out.writeFloatArray(matrixValues);
      out.writeParcelable(savedBaseRect, flags);
    }
  }
}
