/*
 * Displays a drawable through its own draw matrix and lets the user pan, pinch-zoom,
 * double-tap-zoom and fling it. Setting an image resets the matrix and records the image bounds in
 * bitmapRect. Once the view has a size, a base matrix is built and its scale becomes the minimum
 * zoom, and each size change repeats that step. Gestures change the same matrix through
 * translateBy and scaleAt, displayRect holds the image bounds as mapped by it, and scaleAt ends
 * with applyConstraints. Animated zoom and fling run as Runnables reposted on each animation
 * frame, and subclasses alter fit, clamping area and constraints through the protected hooks.
 */
package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.Scroller;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

public class ImageTransformerView extends ImageView {

  private final ScaleGestureDetector scaleDetector;
  private final GestureDetector gestureDetector;
  private final Scroller scroller;

  private Matrix drawMatrix;
  private Drawable drawable;
  private RectF bitmapRect;
  /**
   * bitmapRect mapped through drawMatrix; only updateDisplayRect refreshes it, so code that moves
   * the matrix must call that before reading this.
   */
  private RectF displayRect;
  /**
   * Scale of the base matrix, set by computeMinScale; zoom-out stops here and a double tap returns
   * here.
   */
  private float minScale;

  private final GestureDetector.SimpleOnGestureListener gestureListener =
      new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onDoubleTapEvent(final MotionEvent event) {
          // Acts on the second tap's release: any scale from the minimum up to just below 4x zooms
          // to 4x at the finger, and otherwise (at 4x or more, or below the minimum) the image
          // animates back to the minimum scale at the view center.
          if (event.getAction() == MotionEvent.ACTION_UP) {
            final float zoomValue = getCurrentScale();
            final float touchX = event.getX();
            final float touchY = event.getY();
            if (zoomValue >= getMinScale() && zoomValue < 4.0f) {
              animateZoom(4.0f, touchX, touchY);
            } else {
              animateZoom(getMinScale(), getWidth() / 2f, getHeight() / 2f);
            }
          }
          return true;
        }

        @Override public boolean onSingleTapConfirmed(final MotionEvent event) {
          performClick();
          return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
            final float distanceY) {
          if (drawable == null) {
            return false;
          }
          final ViewParent parent = getParent();
          // Only the horizontal direction is checked; when the image can move that way the parent
          // is kept from taking the gesture, otherwise the drag is handed back to the parent and
          // this view does not move.
          if (parent != null && canScrollHorizontally((int) distanceX)) {
            parent.requestDisallowInterceptTouchEvent(true);
          } else if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
            return false;
          }
          // Scroll distances are previous position minus current position, so the clamp functions
          // negate them into the translation to apply.
          translateBy(clampDeltaX(distanceX), clampDeltaY(distanceY));
          updateDisplayRect();
          return true;
        }

        @Override public boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
          updateDisplayRect();
          startFling(velocityX, velocityY);
          return true;
        }

        @Override public boolean onDown(final MotionEvent e) {
          // A new touch stops any running fling so the image does not keep moving under the
          // finger.
          scroller.forceFinished(true);
          return true;
        }
      };

  private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
      new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(final ScaleGestureDetector detector) {
          boolean handled;
          if (drawable == null) {
            handled = false;
          } else {
            final float scaleFactor = detector.getScaleFactor();
            // At the 4x ceiling while zooming in, or at the minimum while zooming out, the event
            // is still consumed but nothing scales.
            if ((getCurrentScale() >= 4.0f && scaleFactor >= 1.0f) || (
                getCurrentScale() <= getMinScale() && scaleFactor < 1.0f)) {
              handled = true;
            } else {
              updateDisplayRect();
              scaleAt(computeZoomScale(detector.getScaleFactor()), detector.getFocusX(),
                  detector.getFocusY());
              handled = true;
            }
          }
          return handled;
        }

        private float computeZoomScale(final float scaleFactor) {
          // The per-event factor is held between 0.1 and 5, then raised so that the size measured
          // by computeScale does not fall below getMinSide; with a 1000-wide largest side in a
          // 1080 by 1920 view, a factor of 0.9 would give 900, so the factor becomes 1080/1000 =
          // 1.08.
          float zoomScale = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
          final float scale = computeScale(displayRect);
          if (zoomScale * scale < getMinSide()) {
            zoomScale = getMinSide() / scale;
          }
          return zoomScale;
        }
      };

  public ImageTransformerView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    drawMatrix = new Matrix();
    bitmapRect = new RectF();
    displayRect = new RectF();
    gestureDetector = new GestureDetector(context, gestureListener);
    scaleDetector = new ScaleGestureDetector(context, scaleListener);
    scroller = new Scroller(getContext());
    // ImageView's constructor can call setImageDrawable before this class's fields are
    // initialized; drawMatrix is still null then, so that call only stored the drawable and it is
    // applied here.
    if (drawable != null) {
      setDrawable(drawable);
    }
  }

  public ImageTransformerView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ImageTransformerView(final Context context) {
    this(context, null);
  }

  @Override public boolean onTouchEvent(final MotionEvent event) {
    // Non-short-circuit or, so both detectors see every event even when the first one consumes it.
    return gestureDetector.onTouchEvent(event) | scaleDetector.onTouchEvent(event);
  }

  @Override public boolean canScrollHorizontally(final int direction) {
    // A positive direction needs overflow past the right edge and a negative one past the left
    // edge, while direction 0 passes both; nothing scrolls at exactly the minimum scale.
    return (direction <= 0 || hasRightOverflow()) && (direction >= 0 || hasLeftOverflow())
        && getCurrentScale() != getMinScale();
  }

  private boolean hasRightOverflow() {
    // The one-pixel allowance with rounding keeps sub-pixel overflow from counting as scrollable.
    return Math.round(getDisplayRect().right - 1.0f) > getWidth();
  }

  private boolean hasLeftOverflow() {
    return Math.round(getDisplayRect().left + 1.0f) < 0;
  }

  @Override public boolean canScrollVertically(final int direction) {
    return (direction <= 0 || hasBottomOverflow()) && (direction >= 0 || hasTopOverflow())
        && getCurrentScale() != getMinScale();
  }

  private boolean hasTopOverflow() {
    return getDisplayRect().top < 0.0f;
  }

  private boolean hasBottomOverflow() {
    return getDisplayRect().bottom > getHeight();
  }

  @Override protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w != oldw || h != oldh) {
      // Rebuilds the base fit and minimum scale for the new size; a drawable set before the first
      // size is fitted here.
      resetLayout();
    }
  }

  @Override protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    if (getDrawable() != null) {
      drawDrawable(canvas);
    }
  }

  protected void drawDrawable(final Canvas canvas) {
    // Bounds are set to the intrinsic size so that drawMatrix alone decides the on-screen size and
    // position.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    canvas.save();
    canvas.concat(drawMatrix);
    drawable.draw(canvas);
    canvas.restore();
  }

  @Override public Drawable getDrawable() {
    return drawable;
  }

  public Bitmap getBitmap() {
    final Bitmap bitmap;
    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    } else if (drawable instanceof GlideBitmapDrawable) {
      return ((GlideBitmapDrawable) drawable).getBitmap();
    } else {
      // Other drawables fall back to the view's drawing cache.
      return getDrawingCache();
    }
    return bitmap;
  }

  public void applyDrawable(final Drawable picture) {
    resetMatrix();
    // Resetting first lets subclasses whose resetMatrix also clears their own fit state start the
    // new image from scratch.
    setDrawable(picture);
  }

  public void setDrawable(final Drawable drawble) {
    drawable = drawble;
    // The drawable must be non-null here, because its intrinsic size sets bitmapRect; a view with
    // no width yet leaves the fit to onSizeChanged.
    bitmapRect.set(0.0f, 0.0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    if (getWidth() != 0) {
      resetLayout();
    }
    invalidate();
  }

  @Override public void setImageDrawable(final Drawable drawble) {
    if (drawMatrix == null) {
      drawable = drawble;
    } else if (drawble != null) {
      applyDrawable(drawble);
    }
  }

  public void scaleAt(final float scale, final float focusX, final float focusY) {
    drawMatrix.postScale(scale, scale, focusX, focusY);
    // displayRect must be refreshed before applyConstraints, which measures the scaled image from
    // it.
    updateDisplayRect();
    applyConstraints();
    invalidate();
  }

  public void translateBy(final float x, final float y) {
    drawMatrix.postTranslate(x, y);
    invalidate();
  }

  public float getMinSide() {
    return getHeight() > getWidth() ? getWidth() : getHeight();
  }

  private float clampDeltaX(float deltaX) {
    final RectF displayRect = getDisplayRect();
    final RectF viewRect = getViewRect();
    if (displayRect.width() <= viewRect.width()) {
      // An image no wider than the clamp area cannot be dragged horizontally.
      return 0.0f;
    }
    // Example: with the left edge at -10, the clamp area starting at 0 and a distance of -30, the
    // edge would land at 20, so the distance shrinks to -10 and the edge stops at 0; the
    // right-edge check works the same way from the other side.
    if (displayRect.left - deltaX > viewRect.left) {
      deltaX = displayRect.left - viewRect.left;
    }

    if (displayRect.right - deltaX < viewRect.right) {
      deltaX = displayRect.right - viewRect.right;
    }
    // Negated because a positive scroll distance moves the image left.
    return -deltaX;
  }

  private float clampDeltaY(float deltaY) {
    final RectF displayRect = getDisplayRect();
    final RectF viewRect = getViewRect();
    if (displayRect.height() <= viewRect.height()) {
      return 0.0f;
    }
    if (displayRect.top - deltaY > viewRect.top) {
      deltaY = displayRect.top - viewRect.top;
    }

    if (displayRect.bottom - deltaY < viewRect.bottom) {
      deltaY = displayRect.bottom - viewRect.bottom;
    }
    return -deltaY;
  }

  protected RectF getViewRect() {
    return new RectF(0.0f, 0.0f, getWidth(), getHeight());
  }

  protected Matrix getDrawMatrix() {
    return drawMatrix;
  }

  protected RectF getDisplayRect() {
    return displayRect;
  }

  protected RectF getBitmapRect() {
    return bitmapRect;
  }

  protected void resetMatrix() {
    drawMatrix.reset();
  }

  protected float computeScale(final RectF displayRect) {
    // Largest side of the mapped image; the crop subclass measures the shorter side instead.
    return Math.max(Math.abs(displayRect.top - displayRect.bottom),
        Math.abs(displayRect.right - displayRect.left));
  }

  protected void resetBaseMatrix() {
    drawMatrix.set(computeBaseMatrix());
  }

  protected void applyConstraints() {
    centerImage();
    enforceMinScale();
  }

  protected void startFling(final float velocityX, final float velocityY) {
    final FlingAction flingAction = new FlingAction();
    // Uses the full view size as the viewport, whatever getViewRect returns.
    flingAction.fling(getWidth(), getHeight(), (int) velocityX, (int) velocityY);
    post(flingAction);
  }

  protected Matrix computeBaseMatrix() {
    final float viewWidth = getWidth();
    final float viewHeight = getHeight();
    final int drawableWidth;
    if (getDrawable() != null) {
      drawableWidth = getDrawable().getIntrinsicWidth();
    } else {
      drawableWidth = 0;
    }
    final int drawableHeight;
    if (getDrawable() != null) {
      drawableHeight = getDrawable().getIntrinsicHeight();
    } else {
      drawableHeight = 0;
    }
    final Matrix matrix = new Matrix();
    // CENTER fits the whole drawable inside the view while keeping its aspect ratio, so a 2000 by
    // 1000 image in a 1000 by 1000 view scales by 0.5 and sits 250 pixels from the top.
    matrix.setRectToRect(new RectF(0.0F, 0.0F, drawableWidth, drawableHeight),
        new RectF(0.0F, 0.0F, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
    return matrix;
  }

  private void resetLayout() {
    if (drawable != null) {
      resetBaseMatrix();
      updateDisplayRect();
      computeMinScale();
    }
  }

  private float getMatrixScale(final Matrix matrix) {
    final float[] values = new float[9];
    matrix.getValues(values);
    // values[0] and values[3] are the x scale and y skew, and their hypotenuse gives the scale
    // even when the matrix includes a rotation: scale 2 turned 90 degrees leaves 0 and 2, giving
    // 2.
    return (float) Math.hypot(values[0], values[3]);
  }

  private float getCurrentScale() {
    return getMatrixScale(drawMatrix);
  }

  private void enforceMinScale() {
    if (getCurrentScale() < getMinScale()) {
      // Animates back rather than snapping, with the zoom centered on the view.
      animateZoom(getMinScale(), getWidth() / 2.0F, getHeight() / 2.0F);
    }
  }

  private void updateDisplayRect() {
    drawMatrix.mapRect(displayRect, bitmapRect);
  }

  private void animateZoom(final float zoom, final float x, final float y) {
    post(new ZoomAction(getCurrentScale(), zoom, x, y));
  }

  private float getMinScale() {
    return minScale;
  }

  private void computeMinScale() {
    // Measured on a fresh base matrix rather than the current one, so earlier zooms do not change
    // the minimum.
    minScale = getMatrixScale(computeBaseMatrix());
  }

  protected void centerImage() {
    float deltaY = 0.0f;
    final float height = displayRect.height();
    final float width = displayRect.width();
    final int viewWidth = getWidth();
    float deltaX = 0.0f;
    // Per axis, an image no bigger than the view is centered, while a larger one is moved only
    // when it leaves a gap, bringing its left edge to 0 or its right edge to the view's edge; an
    // 800-wide image at left 50 in a 1080 view moves by (1080-800)/2-50 = 90.
    if (width <= viewWidth) {
      deltaX = (viewWidth - width) / 2f - displayRect.left;
    } else if (displayRect.left >= 0.0f) {
      deltaX = -displayRect.left;
    } else if (displayRect.right <= viewWidth) {
      deltaX = viewWidth - displayRect.right;
    }
    final int viewHeight = getHeight();
    if (height <= viewHeight) {
      deltaY = (viewHeight - height) / 2f - displayRect.top;
    } else if (displayRect.top >= 0.0f) {
      deltaY = -displayRect.top;
    } else if (displayRect.bottom <= viewHeight) {
      deltaY = viewHeight - displayRect.bottom;
    }
    drawMatrix.postTranslate(deltaX, deltaY);
    updateDisplayRect();
  }

  private class FlingAction implements Runnable {

    private int mCurrentX;
    private int mCurrentY;

    public void fling(final int viewWidth, final int viewHeight, final int velocityX,
        final int velocityY) {
      final RectF rect = getDisplayRect();
      if (rect == null) {
        return;
      }

      // Scroller positions are the offset into the image (minus the image's left edge), running
      // from 0 to the overflow; an axis with no overflow is pinned at its start.
      final int startX = Math.round(-rect.left);
      final int minX;
      final int maxX;
      final int minY;
      final int maxY;

      if (viewWidth < rect.width()) {
        minX = 0;
        maxX = Math.round(rect.width() - viewWidth);
      } else {
        minX = maxX = startX;
      }

      final int startY = Math.round(-rect.top);
      if (viewHeight < rect.height()) {
        minY = 0;
        maxY = Math.round(rect.height() - viewHeight);
      } else {
        minY = maxY = startY;
      }

      mCurrentX = startX;
      mCurrentY = startY;

      // When neither axis can move, no fling starts; velocities are negated because moving the
      // scroll position right moves the image left.
      if (minX != maxX || minY != maxY) {
        scroller.fling(startX, startY, -velocityX, -velocityY, minX, maxX, minY, maxY);
      }
    }

    @Override public void run() {
      if (scroller.computeScrollOffset()) {
        final int newX = scroller.getCurrX();
        final int newY = scroller.getCurrY();

        // Applies only the step since the last frame, then reposts until the scroller finishes.
        translateBy(mCurrentX - newX, mCurrentY - newY);
        updateDisplayRect();

        mCurrentX = newX;
        mCurrentY = newY;

        ViewCompat.postOnAnimation(ImageTransformerView.this, this);
      }
    }
  }

  private class ZoomAction implements Runnable {

    /**
     * Each frame multiplies the scale by 1.1 when zooming in or by 0.9 when zooming out.
     */
    private static final float SCALE_COMPRESSION = 0.9f;
    private static final float SCALE_INCREASE = 1.1f;

    private final float mFocusX;
    private final float mFocusY;
    private final float mCurrentZoom;
    private final float mDeltaScale;

    public ZoomAction(final float currentZoom, final float targetZoom, final float focusX,
        final float focusY) {
      // mCurrentZoom holds the target scale.
      mCurrentZoom = targetZoom;
      mFocusX = focusX;
      mFocusY = focusY;
      mDeltaScale = currentZoom < mCurrentZoom ? SCALE_INCREASE : SCALE_COMPRESSION;
    }

    @Override public void run() {
      scaleAt(mDeltaScale, mFocusX, mFocusY);
      final float currentScale = getCurrentScale();
      // Steps continue until the target is passed, and the final scale is then corrected by target
      // over current; going from 1 to 4, the scale is about 4.18 after 15 steps, so the last step
      // scales by about 0.96 to land on 4.
      if (mDeltaScale > 1.0f && currentScale < mCurrentZoom
          || mDeltaScale < 1.0f && mCurrentZoom < currentScale) {
        ViewCompat.postOnAnimation(ImageTransformerView.this, this);
      } else {
        final float deltaScale = mCurrentZoom / currentScale;
        scaleAt(deltaScale, mFocusX, mFocusY);
      }
    }
  }
}
