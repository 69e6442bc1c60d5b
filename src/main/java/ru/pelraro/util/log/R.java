package ru.pelraro.util.log;

public final class R {
    public static final class attr {
        public static final int closedSlideVisibilityOffset = 2130772259;
        public static final int drawShadowForFirstSlide = 2130772267;
        public static final int drawShadowForLastSlide = 2130772266;
        public static final int lastSlideTransition = 2130772265;
        public static final int leftOverScrollInFling = 2130772264;
        public static final int multipleClosedSlideVisibilityOffset = 2130772260;
        public static final int rightOverScrollInFling = 2130772263;
        public static final int shadow = 2130772261;
        public static final int shadowRight = 2130772262;
        public static final int touchExtension = 2130772268;
    }

    public static final class id {
        public static final int slide_stack_view_info = 2131558408;
    }

    public static final class styleable {
        public static final int SlideStackView_closedSlideVisibilityOffset = 0;
        public static final int SlideStackView_drawShadowForFirstSlide = 8;
        public static final int SlideStackView_drawShadowForLastSlide = 7;
        public static final int[] SlideStackView = new int[] {
                R.attr.closedSlideVisibilityOffset,
                R.attr.multipleClosedSlideVisibilityOffset,
                R.attr.shadow,
                R.attr.shadowRight,
                R.attr.rightOverScrollInFling,
                R.attr.leftOverScrollInFling,
                R.attr.lastSlideTransition,
                R.attr.drawShadowForLastSlide,
                R.attr.drawShadowForFirstSlide,
                R.attr.touchExtension
        };
        public static final int SlideStackView_lastSlideTransition = 6;
        public static final int SlideStackView_leftOverScrollInFling = 5;
        public static final int SlideStackView_multipleClosedSlideVisibilityOffset = 1;
        public static final int SlideStackView_rightOverScrollInFling = 4;
        public static final int SlideStackView_shadow = 2;
        public static final int SlideStackView_shadowRight = 3;
        public static final int SlideStackView_touchExtension = 9;
    }
}
