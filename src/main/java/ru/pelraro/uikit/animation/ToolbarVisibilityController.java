/*
 * Tracks whether two bars are shown or hidden and turns each change into one AnimatorSet built
 * from every action registered for each bar. showTopAndBottomBar records the requested state even
 * when the root view is not laid out yet. resetLayoutListener replays that last request on the
 * next pre-draw with zero duration, so the bars jump into place. ScrollHandler adds up scroll
 * deltas and asks its delegate to hide or show the bars once movement passes the touch slop.
 * ScrollRuleSet allows hiding only when all of its rules agree.
 */
package ru.pelraro.uikit.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Реализует отображение и скрытие двух "баров" на экране.
 * Правила скрытия представлены объектами {@link ru.pelraro.uikit.animation.ToolbarVisibilityController.HideRule}.
 * Анимации баров задаются объектами {@link ru.pelraro.uikit.animation.ToolbarVisibilityController.ViewAnimationAction}.
 *
 * {@link ru.pelraro.uikit.animation.ToolbarVisibilityController.ScrollHandler} позволяет отследить событие скроллинга списка.
 *
 * Контролируемые бары {@link ru.pelraro.uikit.animation.ToolbarVisibilityController#mTopBarViewActions} {@link ru.pelraro.uikit.animation.ToolbarVisibilityController#mBottomBarViewActions}
 * задаются конкретными реализациями.
 */
public abstract class ToolbarVisibilityController {

    private final View mRootView;
    private final int mAnimationDuration;
    /**
     * Action sets per bar. Adding the same action twice has no effect, and the unordered iteration
     * is harmless because all animators play together.
     */
    private Set<ViewAnimationAction> mTopBarViewActions = new HashSet<>();
    private Set<ViewAnimationAction> mBottomBarViewActions = new HashSet<>();
    /**
     * The set started by the latest request. The next request cancels it before building a
     * replacement.
     */
    private AnimatorSet animationSet;
    private boolean mToolBarShow = true;
    private boolean mBottomBarShow = true;
    /**
     * The last requested state, kept apart from mToolBarShow because requests that cannot animate
     * update only these fields.
     */
    private boolean mExpectedShowTop = mToolBarShow;
    private boolean mExpectedShowBottom = mBottomBarShow;

    protected ToolbarVisibilityController(View rootView, int animationDuration) {
        mRootView = rootView;
        mAnimationDuration = animationDuration;
    }

    protected void cancelAnimation() {
        if (animationSet != null) {
            animationSet.cancel();
        }
    }

    /**
     * The listener removes itself on its first pre-draw, so it runs once. It forces a
     * zero-duration replay of the expected state once the layout is ready.
     */
    public void resetLayoutListener() {
        final View rootView = mRootView.getRootView();
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                showTopAndBottomBar(mExpectedShowTop, mExpectedShowBottom, true);
                return true;
            }
        });
    }

    public final void addTopBarViewAction(ViewAnimationAction viewAnimationAction) {
        mTopBarViewActions.add(viewAnimationAction);
    }

    public final void addBottomBarViewAction(ViewAnimationAction viewAnimationAction) {
        mBottomBarViewActions.add(viewAnimationAction);
    }

    public final void removeViewAction(ViewAnimationAction viewAnimationAction) {
        mTopBarViewActions.remove(viewAnimationAction);
        mBottomBarViewActions.remove(viewAnimationAction);
    }

    public void showTopAndBottomBar(boolean showTop, boolean showBottom) {
        showTopAndBottomBar(showTop, showBottom, false);
    }

    /**
     * cancelAnimation set to true forces a rebuild even when the state is unchanged, and it makes
     * the duration 0. For example, a hide request while the root height is 0 leaves mToolBarShow
     * true but sets mExpectedShowTop false, and the pre-draw replay then applies it.
     */
    private void showTopAndBottomBar(boolean showTop, boolean showBottom, boolean cancelAnimation) {
        boolean changeState = mToolBarShow != showTop || mBottomBarShow != showBottom;
        if (canPlayAnimation() && (changeState || cancelAnimation)) {
            mToolBarShow = showTop;
            mBottomBarShow = showBottom;
            // Stops the previous set so it does not keep moving the same views while the new set
            // runs.
            cancelAnimation();
            animationSet = new AnimatorSet();
            List<Animator> animatorsList = new ArrayList<>();
            // With duration 0, getYAnimation divides offsetPx by 0, which gives infinity, so the
            // animator lasts 0 ms and the bar jumps straight to its target.
            int duration = !cancelAnimation ? mAnimationDuration : 0;
            if (useTopBarAnimation()) {
                for (ViewAnimationAction e : mTopBarViewActions) {
                    animatorsList.add(mToolBarShow ? e.show(duration) : e.hide(duration));
                }
            }
            if (useBottomBarAnimation()) {
                for (ViewAnimationAction e : mBottomBarViewActions) {
                    animatorsList.add(mBottomBarShow ? e.show(duration) : e.hide(duration));
                }
            }
            // Nothing starts when neither bar has enabled actions, although the state fields have
            // already been updated.
            if (animatorsList.size() > 0) {
                Animator[] animators = new Animator[animatorsList.size()];
                animationSet.playTogether(animatorsList.toArray(animators));
                animationSet.start();
            }
        }
        // Updated on every call, including calls skipped because the root view is not laid out.
        mExpectedShowTop = showTop;
        mExpectedShowBottom = showBottom;
    }

    public boolean isToolBarShow() {
        return mToolBarShow;
    }

    public boolean isBottomBarShow() {
        return mBottomBarShow;
    }

    /**
     * duration is the time for the whole offsetPx distance, and the animator covers only the
     * remaining distance at that speed, truncated to int. For example, offset 200, duration 400,
     * current y 50 and target 0 give 50 / 0.5 = 100 ms.
     */
    public static ObjectAnimator getYAnimation(View view, float expectValue, float offsetPx, float duration) {
        float startY = view.getY();
        int animationDuration = (int)(Math.abs(expectValue - startY) / (offsetPx / duration));
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", startY, expectValue);
        animator.setDuration(animationDuration);
        return animator;
    }

    /**
     * A root view with height 0 has not been laid out, so no animation is attempted.
     */
    protected boolean canPlayAnimation() {
        return mRootView.getHeight() != 0;
    }

    public abstract int getActionBarVisibleHeight();

    protected abstract boolean useBottomBarAnimation();
    protected abstract boolean useTopBarAnimation();

    public interface ViewAnimationAction {
        Animator show(int duration);
        Animator hide(int duration);
    }

    /**
     * Adds up consecutive deltas in the same direction and restarts the sum when the direction
     * flips, so the bars change only after movement beyond the touch slop. For example, with a
     * slop of 8, dy 5 and then 5 gives 10 and hides the bars; a following dy of -3 restarts the
     * sum at -3.
     */
    public static class ScrollHandler {
        private final int mScrollSlop;
        private final ScrollListenerDelegate mScrollListenerDelegate;
        private int prevDy = 0;

        public ScrollHandler(Context context, ScrollListenerDelegate scrollListenerDelegate) {
            mScrollListenerDelegate = scrollListenerDelegate;
            ViewConfiguration vc = ViewConfiguration.get(context);
            mScrollSlop = vc.getScaledTouchSlop();
        }

        public void onScrolled(int dy) {
            // When the delegate forbids hiding, the bars are requested shown on every scroll event
            // and the accumulated sum is left untouched.
            if (!mScrollListenerDelegate.canHide()) {
                mScrollListenerDelegate.showTopAndBottomBar(true);
            } else {
                if (scrollDirectionChanged(dy)) {
                    prevDy = dy;
                } else {
                    prevDy += dy;
                }
                // A positive sum hides the bars and a negative one shows them. The sum keeps
                // growing, so each later event past the slop repeats the same request.
                if (prevDy > mScrollSlop) {
                    mScrollListenerDelegate.showTopAndBottomBar(false);
                } else if (prevDy < -mScrollSlop) {
                    mScrollListenerDelegate.showTopAndBottomBar(true);
                }
            }
        }

        private boolean scrollDirectionChanged(int dy) {
            // A zero dy or a zero prevDy never counts as a change of direction.
            return prevDy > 0 && dy < 0 || prevDy < 0 && dy > 0;
        }
    }

    public interface HideRule {
        boolean canHide();
    }

    public interface ScrollListenerDelegate {

        void addRule(HideRule rule);

        void removeRule(HideRule rule);

        boolean canHide();

        void showTopAndBottomBar(boolean isShow);
    }

    /**
     * canHide is true only when every registered rule allows hiding, and also when there are no
     * rules. showTopAndBottomBar is left to subclasses.
     */
    public static abstract class ScrollRuleSet implements ScrollListenerDelegate {

        private Set<HideRule> mRules = new HashSet<>();

        @Override
        public void addRule(HideRule rule) {
            mRules.add(rule);
        }

        @Override
        public void removeRule(HideRule rule) {
            mRules.remove(rule);
        }

        protected Set<HideRule> getRules() {
            return mRules;
        }

        @Override
        public boolean canHide() {
            boolean result = true;
            for(HideRule e : getRules()) {
                if(!e.canHide()) {
                    result = false;
                    break;
                }
            }
            return result;
        }
    }
}
