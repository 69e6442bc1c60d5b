/*
 * Adds a sliding top toolbar to the visibility controller. The constructor registers a slide
 * action that moves the toolbar view's y between 0 and minus its height. getInstance returns this
 * class on Jelly Bean and later, and the bottom-bar-only variant otherwise. Animation is also
 * blocked while the toolbar has zero height. RecyclerScrollAdapter forwards RecyclerView vertical
 * scroll deltas into a ScrollHandler.
 */
package ru.pelraro.uikit.animation;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ToolbarAnimationController extends ToolbarVisibilityController {

    private final View mToolbarLayout;

    protected ToolbarAnimationController(View rootView, View actionBarLayout, int animationDuration) {
        super(rootView, animationDuration);
        mToolbarLayout = actionBarLayout;
        addTopBarViewAction(new ToolbarSlideAnimation());
    }

    public static boolean supportHideToolBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static ToolbarVisibilityController getInstance(View rootView, View actionBarLayout, int animationDuration) {
        if (supportHideToolBar()) {
            return new ToolbarAnimationController(rootView, actionBarLayout, animationDuration);
        } else {
            return new BottomBarOnlyAnimation(rootView, actionBarLayout, animationDuration);
        }
    }

    @Override
    protected boolean canPlayAnimation() {
        // A toolbar that has not been laid out has height 0, which would make both the hide target
        // and the slide distance 0.
        return super.canPlayAnimation() && mToolbarLayout.getHeight() != 0;
    }

    @Override
    public int getActionBarVisibleHeight() {
        // Uses the measured height, which is filled in by measuring rather than by the later
        // layout pass that sets getHeight.
        return mToolbarLayout.getMeasuredHeight();
    }

    @Override
    protected boolean useTopBarAnimation() {
        return true;
    }

    @Override
    protected boolean useBottomBarAnimation() {
        return true;
    }

    /**
     * Speed is fixed by the full toolbar height, and getYAnimation scales the duration by the
     * distance remaining. For example, height 100, duration 300 and the toolbar at y -50 give a
     * 150 ms show.
     */
    private class ToolbarSlideAnimation implements ViewAnimationAction {

        @Override
        public Animator show(int duration) {
            return getYAnimation(mToolbarLayout, getShowY(), getFullDistance(), duration);
        }

        @Override
        public Animator hide(int duration) {
            return getYAnimation(mToolbarLayout, getHideY(), getFullDistance(), duration);
        }

        private float getShowY() {
            return 0;
        }

        private float getHideY() {
            return -mToolbarLayout.getHeight();
        }

        private float getFullDistance() {
            return getShowY() - getHideY();
        }

    }

    public static class RecyclerScrollAdapter extends RecyclerView.OnScrollListener {

        private final ScrollHandler mOnScrollListener;

        public RecyclerScrollAdapter(Context context, ScrollListenerDelegate scrollListenerDelegate) {
            mOnScrollListener = new ScrollHandler(context, scrollListenerDelegate);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only the vertical delta is forwarded; horizontal scrolling is ignored.
            mOnScrollListener.onScrolled(dy);
        }
    }
}
