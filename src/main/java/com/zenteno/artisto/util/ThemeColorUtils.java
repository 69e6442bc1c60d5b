/*
 * Small helpers for display. They format a millisecond duration as minutes and seconds, judge
 * whether a color is dark by weighted brightness, scale a color's alpha, and resolve a color
 * attribute from the current theme.
 */
package com.zenteno.artisto.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ThemeColorUtils {
    /**
     * Minutes are not wrapped into hours. For example, 125000 ms gives "02:05" (or "-02:05"), and
     * 3700000 ms gives "61:40". The sign is only prefixed, so pass a non-negative value.
     */
    public static String formatTime(long millis, boolean negativeSign) {
        return String.format(Locale.getDefault(),
                "%s%02d:%02d", negativeSign ? "-" : "",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Uses the 0.299/0.587/0.114 luma weights. Black gives darkness 1 and counts as dark, white
     * gives 0, and the cutoff sits at a weighted brightness of 127.5.
     */
    public static boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * Multiplies the existing alpha, so alpha 200 with factor 0.5 becomes 100.
     */
    public static int withAlpha(int color, float alphaFactor) {
        int alpha = Color.alpha(color);
        int newAlpha = Math.round(alpha * alphaFactor);
        return Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getThemeColor(Context context, @AttrRes int attrId) {
        return getThemeColorOrDefault(context, attrId, 0);
    }

    /**
     * The given default is returned when the attribute has no color. The typed array is recycled
     * even if the lookup throws.
     */
    public static int getThemeColorOrDefault(Context context, @AttrRes int attrId, int otherwise) {
        int accentColor = otherwise;
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {attrId});
        try {
            accentColor = ta.getColor(0, otherwise);
        } finally {
            ta.recycle();
        }
        return accentColor;
    }
}
