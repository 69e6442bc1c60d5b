/*
 * Enlarges a view's tappable area through a TouchDelegate on its parent, built from the view's hit
 * rectangle grown by four paddings.
 */
package ru.pelraro.uikit.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public abstract class TouchAreaUtils {

    public static void expandTouchArea(final View view, final View parent,
                                       final int leftPadding, final int topPadding, final int rightPadding, final int bottomPadding) {
        // Posted so that bounds exist after layout; a hit rect of (10,10,50,50) padded by 20 on
        // each side becomes (-10,-10,70,70).
        view.post(
            new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    view.getHitRect(rect);
                    rect.top -= topPadding;
                    rect.left -= leftPadding;
                    rect.right += rightPadding;
                    rect.bottom += bottomPadding;
                    parent.setTouchDelegate(new TouchDelegate(rect, view));
                }
            }
        );
    }
}
