/*
 * Resource identifiers for a SlideStackView's custom attributes and one view id. The styleable
 * array lists the attribute ids in a fixed order. Each SlideStackView_ index constant gives a
 * position in that array, used to read that attribute's value from a TypedArray obtained with it.
 */
package ru.pelraro.util.log;

public final class R {

    public static final class styleable {
        /**
         * Indices run from 0 to 9 in the same order as the array below, so SlideStackView_shadow,
         * 2, selects R.attr.shadow, its third entry; reordering either side breaks the pairing.
         */
        public static final int SlideStackView_closedSlideVisibilityOffset = 0x00000000;
        public static final int SlideStackView_multipleClosedSlideVisibilityOffset = 0x00000001;
        public static final int SlideStackView_shadow = 0x00000002;
        public static final int SlideStackView_shadowRight = 0x00000003;
        public static final int SlideStackView_rightOverScrollInFling = 0x00000004;
        public static final int SlideStackView_leftOverScrollInFling = 0x00000005;
        public static final int SlideStackView_lastSlideTransition = 0x00000006;
        public static final int SlideStackView_drawShadowForLastSlide = 0x00000007;
        public static final int SlideStackView_drawShadowForFirstSlide = 0x00000008;
        public static final int SlideStackView_touchExtension = 0x00000009;
        /**
         * The order must match the index constants above, since obtainStyledAttributes returns
         * values at the same positions as this array.
         */
        public static final int[] SlideStackView = {
                R.attr.closedSlideVisibilityOffset, R.attr.multipleClosedSlideVisibilityOffset,
                R.attr.shadow, R.attr.shadowRight, R.attr.rightOverScrollInFling,
                R.attr.leftOverScrollInFling, R.attr.lastSlideTransition,
                R.attr.drawShadowForLastSlide, R.attr.drawShadowForFirstSlide,
                R.attr.touchExtension
        };
    }

    public static final class id {
        public static final int slide_stack_view_info = 0x7f0e0010;
    }

    public static final class attr {
        public static final int closedSlideVisibilityOffset = 0x7f010162;
        public static final int multipleClosedSlideVisibilityOffset = 0x7f010163;
        public static final int shadow = 0x7f010164;
        public static final int shadowRight = 0x7f010165;
        public static final int rightOverScrollInFling = 0x7f010166;
        public static final int leftOverScrollInFling = 0x7f010167;
        public static final int lastSlideTransition = 0x7f010168;
        public static final int drawShadowForLastSlide = 0x7f010169;
        public static final int drawShadowForFirstSlide = 0x7f01016a;
        public static final int touchExtension = 0x7f01016b;
    }
}
