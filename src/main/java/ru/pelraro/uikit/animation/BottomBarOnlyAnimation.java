/*
 * Controller variant with top-bar animation switched off, so only bottom-bar actions play.
 * getInstance picks it below Jelly Bean; the toolbar slide action is still registered but never
 * run.
 */
package ru.pelraro.uikit.animation;

import android.view.View;

public class BottomBarOnlyAnimation extends ToolbarAnimationController {

    protected BottomBarOnlyAnimation(View rootView, View actionBarLayout, int animationDuration) {
        super(rootView, actionBarLayout, animationDuration);
    }

    @Override
    protected boolean useTopBarAnimation() {
        return false;
    }

    @Override
    protected boolean useBottomBarAnimation() {
        return true;
    }
}
