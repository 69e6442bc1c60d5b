/*
 * Image view that implements Checkable, starts checked, and reports the checked flag as
 * state_checked in its drawable state. It can draw a second drawable from the checkDrawable
 * attribute over its content, inset by padding. A click toggles the state. Each real change
 * updates the tag, refreshes drawable state, pushes that state into the overlay and redraws, then
 * notifies the one registered listener.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import ru.pelraro.uikit.R;
import ru.pelraro.util.log.Log;

public class CheckableImageView extends ImageView implements Checkable {
    private static final Log LOG = Log.getLog(CheckableImageView.class);
    private static final String TAG_CHECKED = "checked_tag";
    private static final String TAG_UNCHECKED = "unchecked_tag";
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    /**
     * Starts true, so calling setChecked(true) on a new view does nothing: the tag is not set and
     * the listener is not called.
     */
    private boolean mChecked = true;
    /**
     * Guards against re-entry: if the listener calls setChecked, the state still changes but the
     * listener is not notified again inside that call.
     */
    private boolean mBroadcasting;
    private Drawable mCheckedDrawable;
    private OnCheckedChangeListener mCheckedListener;

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckableImageView, 0, 0);

        try {
            mCheckedDrawable = typedArray.getDrawable(R.styleable.CheckableImageView_checkDrawable);
            if (null != mCheckedDrawable) {
                setWillNotDraw(false);
                // Lets the overlay request redraws through this view. verifyDrawable returns true
                // for any drawable, so those requests are accepted.
                mCheckedDrawable.setCallback(this);
            }
        } finally {
            typedArray.recycle();
        }

    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }


    @Override
    public void setChecked(boolean checked) {
        LOG.d("setChecked " + checked + " " + this);
        if (mChecked != checked) {
            LOG.d("setChecked inside " + checked + " " + this);
            // The tag holds the state as a string, TAG_CHECKED or TAG_UNCHECKED, and is only set
            // when the state actually changes.
            if (checked) {
                setTag(TAG_CHECKED);
            } else {
                setTag(TAG_UNCHECKED);
            }
            mChecked = checked;
            // Runs onCreateDrawableState and drawableStateChanged, which is how the overlay picks
            // up the new state.
            refreshDrawableState();

            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mCheckedListener != null) {
                    mCheckedListener.onCheckedChanged(mChecked, this);
                }

                mBroadcasting = false;
            }

        }
    }

    @Override
    public boolean performClick() {
        // Toggles before super.performClick, so any click listener already sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (null != mCheckedDrawable) {
            // The bounds are inset by the padding on each side. With
            // width 100 and padding 10 on each side, the bounds are (10,10,90,90).
            mCheckedDrawable.setBounds(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom()
            );
            mCheckedDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot holds state_checked. Without it, mergeDrawableStates would have no room
        // for the merged entry.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        LOG.d("drawableStateChanged " + this);
        super.drawableStateChanged();
        if (mCheckedDrawable != null) {
            // Gives a state-list overlay the merged states, so it switches its image together with
            // the checked flag.
            mCheckedDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returns true for any drawable, whatever the base method decides.
        super.verifyDrawable(who);
        return true;
    }


    public void setOnCheckedListener(OnCheckedChangeListener listener) {
        mCheckedListener = listener;
    }

    public OnCheckedChangeListener getOnCheckedListener() {
        return mCheckedListener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked, View v);
    }
}
