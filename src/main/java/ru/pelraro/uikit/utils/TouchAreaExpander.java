/*
 * Widens the area that accepts touches for a view by giving its parent a TouchDelegate whose
 * rectangle is the view's hit rect grown on each side.
 */
package ru.pelraro.uikit.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public abstract class TouchAreaExpander {

    public static void expandTouchArea(final View view, final float size) {
        // Casting truncates toward zero, so a size of 12.7 grows every side by 12.
        expandTouchArea(view, (int) size, (int) size, (int) size, (int) size);
    }

    /**
     * Enlarges the view's hit rect by installing a TouchDelegate on its parent.
     */
    public static void expandTouchArea(final View view, final int left, final int right, final int top, final int bottom) {
        final View parent = (View) view.getParent();
        // Posted so the hit rect is read after the parent has run its pending layout. The parent
        // must be a View, or the cast fails.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= top;
                bounds.left -= left;
                bounds.right += right;
                bounds.bottom += bottom;

                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                // A parent holds only one TouchDelegate, so expanding a second child of the same
                // parent replaces the first expansion.
                parent.setTouchDelegate(touchDelegate);
            }
        });
    }
}
