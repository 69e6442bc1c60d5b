package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a {@link RecyclingBitmapDrawable} when it starts and stops showing it, so
 * the drawable's bitmap can be reused once no view displays it. By default the drawable is let go
 * when the view is detached from its window.
 */
public class RecyclingImageView extends ImageView {

    private boolean mHandleDetachFromWindow = true;

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keeps the drawable on detach, for views that a list detaches and attaches again while they
     * still show the same item; their adapter clears the drawable itself.
     */
    public void dontHandleDetachFromWindow() {
        mHandleDetachFromWindow = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mHandleDetachFromWindow) {
            setImageDrawable(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is marked first, so setting the same drawable again keeps it counted.
        notifyDrawable(drawable, true);
        notifyDrawable(previousDrawable, false);
    }

    private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        }
    }
}
