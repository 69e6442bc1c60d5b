/*
 * Shows a strip of thumbnails taken from a video, with two draggable handles that pick a start and
 * end as fractions from 0 to 1 of the track. setVideoPath reads the video length, and the first
 * onDraw with no frames and no running task starts a chain of FrameLoadTask runs. Each run
 * extracts and scales one thumbnail off the UI thread, appends it to mFrames and then requests the
 * next index. Touch moves clamp the handles to the track, keep them at least minGap apart and,
 * when selectedDuration exceeds maxDuration, no wider apart than maxDuration / selectedDuration,
 * reporting every change to the listener.
 */
package com.zenteno.artisto.external.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.BaseSettingsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "VideoTimelineView")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoTimelineView extends View {

    private static final Log log = Log.getLog(VideoTimelineView.class);

    /**
     * Smallest allowed distance between the two handles, as a fraction of the track width.
     */
    final private float minGap = 0.05f;

    private Paint mBackgroundPaint;
    private Paint mDimPaint;

    private float selectedDuration;
    private long maxDuration;

    private String mVideoPath;
    private long mVideoDuration = 0;

    /**
     * Handle positions are fractions of the track: 0 is its left edge, 1 its right edge.
     */
    private float mLeftPosition = 0.f;
    private float mRightPosition = 1f;

    private boolean mDragLeft = false;
    private boolean mDragRight = false;

    private float mTouchOffset = 0.f;

    private TimelineListener mListener = null;
    private List<Bitmap> mFrames = new ArrayList<Bitmap>();
    /**
     * Only the most recently started load task is kept; non-null means a frame is still loading,
     * which stops onDraw from starting a second chain.
     */
    private AsyncTask<Integer, Integer, FrameLoadTask.FrameResult> mFrameTask = null;
    private long mFrameDuration = 0; // ms between frames.
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mFrameCount = 0;

    private Drawable mRangeSelectDrawable = null;

    public VideoTimelineView(Context context) {
        super(context);
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * When the selection is longer than the limit, the right handle is pulled in so the span fits.
     * For example, maxDuration 15 and selectedDuration 60 give mRightPosition 0.25 with the left
     * handle at 0.
     */
    public void setSelectedDuration(float selectedDuration) {
        this.selectedDuration = selectedDuration;
        if (this.selectedDuration > maxDuration) {
            mRightPosition = (float) maxDuration / this.selectedDuration;
        }
        notifyPositionChanged();
    }

    private void init(Context context) {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(0xff66d1ee);

        mDimPaint = new Paint();
        mDimPaint.setColor(0x7f000000);

        mRangeSelectDrawable = getResources().getDrawable(R.drawable.videotrimmer);
        // selectedDuration starts equal to maxDuration, so the span cap in the update methods
        // stays off until setSelectedDuration raises it.
        maxDuration = BaseSettingsActivity.getVideoLimit(context);
        selectedDuration = maxDuration;
    }

    public float getLeftPosition() {
        return mLeftPosition;
    }

    public float getRightPosition() {
        return mRightPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (ev == null) {
            return false;
        }

        float x = ev.getX();
        float y = ev.getY();
        // The track is the measured width less 36dp (as onDraw draws it) and starts 16dp in, so
        // fraction 0 maps to x = 16dp and 1 maps to x = 16dp + width.
        int width = getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.dp_36);

        int leftCursors = ((int) (width * mLeftPosition)) +
                getResources().getDimensionPixelSize(R.dimen.dp_16);
        int rightCursors = ((int) (width * mRightPosition)) +
                getResources().getDimensionPixelSize(R.dimen.dp_16);

        // The left handle is tested first, so if both handles sit within 12dp of the touch, the
        // left one is grabbed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int padding = getResources().getDimensionPixelSize(R.dimen.dp_12);
            if (((leftCursors - padding) <= x && x <= leftCursors + padding) && y >= 0 && y <= getMeasuredHeight()) {
                mDragLeft = true;
                // The offset between the finger and the handle is kept, so the handle does not
                // jump to the finger on the first move.
                mTouchOffset = (int) (x - leftCursors);
                // Stops a scrolling parent from taking over the gesture while a handle is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                handled = true;
            } else if ((rightCursors - padding) <= x && x <= (rightCursors + padding) && y >= 0 && y <= getMeasuredHeight()) {
                mDragRight = true;
                mTouchOffset = (int) (x - rightCursors);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                handled = true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mDragLeft) {
                mDragLeft = false;
                handled = true;
            } else if (mDragRight) {
                mDragRight = false;
                handled = true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mDragLeft) {
                // Clamps the left handle between the track start (16dp) and the point minGap
                // before the track end.
                moveLeftHandle(width, Math.min(Math.max((int) (x - mTouchOffset), getResources().getDimensionPixelSize(R.dimen.dp_16)),
                        (int) (width * (1 - minGap) + getResources().getDimensionPixelSize(R.dimen.dp_16))));
                handled = true;
            } else if (mDragRight) {
                // Clamps the right handle between minGap past the track start and the track end
                // (16dp + width).
                moveRightHandle(width, Math.min(Math.max((int) (x - mTouchOffset), (int) (getResources().getDimensionPixelSize(R.dimen.dp_16) + width * minGap)),
                        getResources().getDimensionPixelSize(R.dimen.dp_16) + width));
                handled = true;
            }
        }

        return handled;
    }

    private void moveRightHandle(int width, int x) {
        updateRightHandle(width, x);
        notifyPositionChanged();
        invalidate();
    }

    private void moveLeftHandle(int width, int x) {
        updateLeftHandle(width, x);
        notifyPositionChanged();
        invalidate();
    }

    /**
     * Reports both positions after every change, right before left, because either handle may have
     * pushed the other.
     */
    private void notifyPositionChanged() {
        if (mListener != null) {
            mListener.onRightChanged(mRightPosition);
            mListener.onLeftChanged(mLeftPosition);
        }
    }

    /**
     * Turns pixel x into a track fraction. For example, with 16dp as 48px and width 960, x = 528
     * gives (528 - 48) / 960 = 0.5. If that leaves less than minGap to the left handle, the left
     * handle is pushed back.
     */
    private void updateRightHandle(float width, int x) {
        mRightPosition = (x - getResources().getDimensionPixelSize(R.dimen.dp_16)) / width;
        if ((mRightPosition - minGap) <= mLeftPosition) {
            mLeftPosition = mRightPosition - minGap;
        }

        // This local minGap shadows the field and holds the widest allowed span. With ratio 0.25,
        // right 0.9 and left 0.5, the left handle is pulled up to 0.65.
        float minGap = (float) maxDuration / selectedDuration;
        if (selectedDuration > maxDuration) {
            if ((mLeftPosition + minGap) < mRightPosition) {
                mLeftPosition = mRightPosition - minGap;
            }
        }
    }

    /**
     * Mirrors updateRightHandle: the right handle is pushed forward to keep minGap, then pulled
     * back if the span exceeds maxDuration / selectedDuration.
     */
    private void updateLeftHandle(float width, int x) {
        mLeftPosition = (x - getResources().getDimensionPixelSize(R.dimen.dp_16)) / width;
        if ((mLeftPosition + minGap) >= mRightPosition) {
            mRightPosition = mLeftPosition + minGap;
        }
        float minGap = (float) maxDuration / selectedDuration;
        if (selectedDuration > maxDuration) {
            if ((mRightPosition - minGap) > mLeftPosition) {
                mRightPosition = mLeftPosition + minGap;
            }
        }
    }

    /**
     * The duration metadata is in milliseconds. If reading or parsing fails, mVideoDuration keeps
     * its previous value, which starts at 0.
     */
    public void setVideoPath(String videoPath) {
        this.mVideoPath = videoPath;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mVideoDuration = Long.parseLong(durationString);
        } catch (Exception e) {
            log.e("error", e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                log.e("error", e);
            }
        }
    }

    public void setListener(TimelineListener mListener) {
        this.mListener = mListener;
    }

    private void loadFrame(int frame) {
        // Strip geometry is worked out once, at frame 0, after the view has been measured. For
        // example, a measured width of 1080 with 16dp as 48 and 40dp as 120 gives 1032 / 120 = 8
        // frames, each ceil(129) = 129px wide. A 60000ms video then spaces them 7500ms apart.
        if (frame == 0) {
            mFrameHeight = getResources().getDimensionPixelSize(R.dimen.dp_40);
            mFrameCount = (getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.dp_16)) / mFrameHeight;
            mFrameWidth = (int) (Math.ceil((float) (getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.dp_16)) / (float) mFrameCount));
            mFrameDuration = mVideoDuration / mFrameCount;
        }
        // Each frame gets its own task, started on the shared thread pool; it records the values
        // it needs at creation.
        mFrameTask = new FrameLoadTask(this);
        mFrameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frame, null, null);
    }

    public interface TimelineListener {
        void onLeftChanged(float left);

        void onRightChanged(float right);
    }

    /**
     * Holds the view through a WeakReference and copies the size, spacing and path at creation, so
     * the background work never reads the view's fields.
     */
    private static class FrameLoadTask extends AsyncTask<Integer, Integer, FrameLoadTask.FrameResult> {
        private final int height;
        private final int width;
        private final long frameDuration;
        private final String videoPath;
        private final Context appContext;

        static class FrameResult {
            private final Bitmap bitmap;
            private final int index;

            public FrameResult(Bitmap bitmap, int index) {
                this.bitmap = bitmap;
                this.index = index;
            }
        }

        private final WeakReference<VideoTimelineView> viewRef;

        private FrameLoadTask(VideoTimelineView ref) {
            this.viewRef = new WeakReference<VideoTimelineView>(ref);
            height = ref.mFrameHeight;
            width = ref.mFrameWidth;
            frameDuration = ref.mFrameDuration;
            appContext = ref.getContext().getApplicationContext();
            videoPath = ref.mVideoPath;
        }

        protected FrameResult extractFrame(Integer... ints) {
            int frame = ints[0];
            Bitmap result = null;
            if (!isCancelled()) {
                Bitmap frameBitmap = null;
                MediaMetadataRetriever retriever = null;
                try {
                    // Converts milliseconds to the microseconds getFrameAtTime expects; frame 2
                    // with 7500ms spacing asks for 15000000us.
                    long us = frameDuration * frame * 1000;
                    log.d("frame : " + us);
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    frameBitmap = retriever.getFrameAtTime(us);
                    if (!isCancelled()) {
                        // The scaled copy has the exact cell size, using the source bitmap's pixel
                        // config.
                        result = Bitmap.createBitmap(width, height, frameBitmap.getConfig());
                        scaleInto(frameBitmap, result);
                        frameBitmap.recycle();
                    }
                } catch (Exception e) {
                    // fall back to the unscaled frame, if any
                    result = frameBitmap;
                    log.e("error", e);
                } finally {
                    if (retriever != null) {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            log.e("error", e);
                        }
                    }
                }
            }
            return new FrameResult(result, frame);
        }

        /**
         * Center-crops: the larger scale factor makes the image cover the whole cell, and the
         * Canvas drops what overflows. A 1920x1080 frame into a 129x120 cell scales by 0.111 to
         * 213x120, drawn at left -42, top 0.
         */
        private void scaleInto(Bitmap original, Bitmap scaled) {

            Canvas canvas = new Canvas(scaled);

            float scaleX = width / (float) original.getWidth();
            float scaleY = height / (float) original.getHeight();
            float scale = scaleX > scaleY ? scaleX : scaleY;
            int scaledWidth = (int) (original.getWidth() * scale);
            int scaledHeight = (int) (original.getHeight() * scale);
            int left = (width - scaledWidth) / 2;
            int top = (height - scaledHeight) / 2;
            Rect bitmapRectDest = new Rect(left, top, left + scaledWidth, top + scaledHeight);
            Rect bitmapRect = new Rect(0, 0, original.getWidth(), original.getHeight());

            canvas.drawBitmap(original, bitmapRect, bitmapRectDest, null);
        }

        @Override
        protected FrameResult doInBackground(Integer... integers) {
            return extractFrame(integers);
        }

        @Override
        protected void onPostExecute(FrameResult result) {
            deliverFrame(result);
        }

        protected void deliverFrame(FrameResult result) {
            super.onPostExecute(result);
            VideoTimelineView view = viewRef.get();
            // A result with a null bitmap is still added, keeping each bitmap's list index equal
            // to its frame index, which onDraw uses for placement.
            if (!isCancelled() && view != null) {
                view.mFrames.add(result.bitmap);
                view.invalidate();
                // The next frame is only requested while it is below mFrameCount, so frames 0 to
                // mFrameCount - 1 are loaded.
                if (result.index + 1 < view.mFrameCount) {
                    view.loadFrame(result.index + 1);
                }
            }
        }
    }

    /**
     * Cancels loading before recycling bitmaps and does not redraw, so the strip stays empty until
     * something else invalidates the view.
     */
    public void releaseFrames() {
        if (mFrameTask != null) {
            mFrameTask.cancel(true);
            mFrameTask = null;
        }
        for (Bitmap bitmap : mFrames) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        mFrames.clear();
    }

    /**
     * The invalidate, made with an empty list and no task, makes the next onDraw start loading
     * from frame 0 again.
     */
    public void resetFrames() {
        for (Bitmap bitmap : mFrames) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        mFrames.clear();
        if (mFrameTask != null) {
            mFrameTask.cancel(true);
            mFrameTask = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.dp_36);

        int leftCursors = ((int) (width * mLeftPosition)) +
                getResources().getDimensionPixelSize(R.dimen.dp_16);
        int rightCursors = ((int) (width * mRightPosition)) +
                getResources().getDimensionPixelSize(R.dimen.dp_16);

        canvas.save();
        // Thumbnails, dimming and borders are clipped to the strip: from 16dp to width + 20dp
        // across and 44dp high.
        canvas.clipRect(getResources().getDimensionPixelSize(R.dimen.dp_16), 0, width + getResources().getDimensionPixelSize(R.dimen.dp_20), getResources().getDimensionPixelSize(R.dimen.dp_44));
        // Loading starts lazily here, since the frame geometry depends on the measured width.
        if (mFrames.isEmpty() && mFrameTask == null) {
            loadFrame(0);
        } else {
            int frames = 0;
            for (Bitmap bitmap : mFrames) {
                if (bitmap != null) {
                    // Frames are placed by list index at mFrameWidth steps from 16dp, 2dp below
                    // the top; null slots leave a gap.
                    canvas.drawBitmap(bitmap, getResources().getDimensionPixelSize(R.dimen.dp_16) + mFrameWidth * frames, getResources().getDimensionPixelSize(R.dimen.dp_2), null);
                }
                frames++;
            }
        }

        // Dims the unselected parts on both sides of the handles; the right cursor's bar is drawn
        // 2dp to 4dp past its x.
        canvas.drawRect(getResources().getDimensionPixelSize(R.dimen.dp_16), getResources().getDimensionPixelSize(R.dimen.dp_2), leftCursors, getResources().getDimensionPixelSize(R.dimen.dp_42), mDimPaint);
        canvas.drawRect(rightCursors + getResources().getDimensionPixelSize(R.dimen.dp_4), getResources().getDimensionPixelSize(R.dimen.dp_2), getResources().getDimensionPixelSize(R.dimen.dp_16) + width + getResources().getDimensionPixelSize(R.dimen.dp_4), getResources().getDimensionPixelSize(R.dimen.dp_42), mDimPaint);

        canvas.drawRect(leftCursors, 0, leftCursors + getResources().getDimensionPixelSize(R.dimen.dp_2), getResources().getDimensionPixelSize(R.dimen.dp_44), mBackgroundPaint);
        canvas.drawRect(rightCursors + getResources().getDimensionPixelSize(R.dimen.dp_2), 0, rightCursors + getResources().getDimensionPixelSize(R.dimen.dp_4), getResources().getDimensionPixelSize(R.dimen.dp_44), mBackgroundPaint);

        // The top and bottom borders join the two handle bars around the selection.
        canvas.drawRect(leftCursors + getResources().getDimensionPixelSize(R.dimen.dp_2), 0, rightCursors + getResources().getDimensionPixelSize(R.dimen.dp_4), getResources().getDimensionPixelSize(R.dimen.dp_2), mBackgroundPaint);
        canvas.drawRect(leftCursors + getResources().getDimensionPixelSize(R.dimen.dp_2), getResources().getDimensionPixelSize(R.dimen.dp_42), rightCursors + getResources().getDimensionPixelSize(R.dimen.dp_4), getResources().getDimensionPixelSize(R.dimen.dp_44), mBackgroundPaint);
        canvas.restore();

        int w = mRangeSelectDrawable.getIntrinsicWidth();
        int h = mRangeSelectDrawable.getIntrinsicHeight();

        // The handle drawables are drawn after restore, outside the clip, centered on each cursor
        // and aligned to the view's bottom.
        mRangeSelectDrawable.setBounds(leftCursors - w / 2, getMeasuredHeight() - h, leftCursors + w / 2, getMeasuredHeight());
        mRangeSelectDrawable.draw(canvas);

        mRangeSelectDrawable.setBounds(rightCursors - w / 2 + getResources().getDimensionPixelSize(R.dimen.dp_4), getMeasuredHeight() - h, rightCursors + w / 2 + getResources().getDimensionPixelSize(R.dimen.dp_4), getMeasuredHeight());
        mRangeSelectDrawable.draw(canvas);
    }
}
