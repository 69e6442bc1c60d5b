package com.zenteno.artisto.fragment.widget.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.smaper.artisto.R;

/**
 * Crop overlay for an image or a video shown in the image rect: a square crop window as large as
 * the image's shorter side, which the user drags within the image; outside it the image is
 * dimmed. Once it has an image rect the view measures itself to it, so the window is given in the
 * image's displayed pixels.
 */
public class CropImageView extends View {

    private final Rect imageRect = new Rect();
    private final RectF cropWindow = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint windowPaint = new Paint();

    private boolean cropEnabled;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(getResources().getColor(R.color.video_crop_dim));
        windowPaint.setColor(getResources().getColor(R.color.video_crop_window));
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(getResources().getDimension(R.dimen.dp_2));
    }

    /**
     * Where the image is drawn, in this view's pixels. The crop window is centred in it again.
     */
    public void setImageRect(Rect rect) {
        imageRect.set(rect);
        float half = Math.min(rect.width(), rect.height()) / 2f;
        cropWindow.set(rect.exactCenterX() - half, rect.exactCenterY() - half,
                rect.exactCenterX() + half, rect.exactCenterY() + half);
        requestLayout();
        invalidate();
    }

    /**
     * While disabled the window is neither drawn nor moved.
     */
    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        invalidate();
    }

    /**
     * A copy of the crop window, in this view's pixels.
     */
    public RectF getCropWindowRect() {
        return new RectF(cropWindow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageRect.isEmpty()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(imageRect.right, widthMeasureSpec),
                    resolveSize(imageRect.bottom, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!cropEnabled || imageRect.isEmpty()) {
            return;
        }
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropWindow.top, dimPaint);
        canvas.drawRect(imageRect.left, cropWindow.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropWindow.top, cropWindow.left, cropWindow.bottom, dimPaint);
        canvas.drawRect(cropWindow.right, cropWindow.top, imageRect.right, cropWindow.bottom, dimPaint);
        canvas.drawRect(cropWindow, windowPaint);
    }

    /**
     * A drag that starts in the window moves it, kept inside the image rect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = cropWindow.contains(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float dx = Math.max(imageRect.left - cropWindow.left,
                            Math.min(imageRect.right - cropWindow.right, event.getX() - lastX));
                    float dy = Math.max(imageRect.top - cropWindow.top,
                            Math.min(imageRect.bottom - cropWindow.bottom, event.getY() - lastY));
                    cropWindow.offset(dx, dy);
                    invalidate();
                }
                break;
            default:
                dragging = false;
        }
        lastX = event.getX();
        lastY = event.getY();
        return dragging;
    }
}
