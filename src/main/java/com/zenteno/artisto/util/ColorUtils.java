/*
 * Color helpers built on android.graphics.Color and the current theme, plus a signed
 * minutes:seconds formatter.
 */
package com.zenteno.artisto.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ColorUtils {

    /**
     * Darkness is one minus the weighted brightness (0.299 red, 0.587 green, 0.114 blue, divided
     * by 255). Pure red gives 1 - 0.299 = 0.701, so it counts as dark. Alpha is ignored.
     */
    public static boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    public static int multiplyAlpha(int color, float alpha) {
        // Scales the existing alpha and rounds it: 255 with 0.5 gives 128.
        int alphaChannel = Math.round(Color.alpha(color) * alpha);
        return Color.argb(alphaChannel, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getThemeColor(Context context, @AttrRes int attributeColor) {
        return getThemeColor(context, attributeColor, 0);
    }

    public static int getThemeColor(Context context, @AttrRes int attributeColor, int defaultColor) {
        // Resolves one attribute from the current theme and returns the default when it is absent.
        // The array is recycled even if getColor throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {attributeColor});
        try {
            return ta.getColor(0, defaultColor);
        } finally {
            ta.recycle();
        }
    }

    /**
     * The sign comes only from the flag: 65000 ms with true gives -01:05.
     */
    public static String formatSignedDuration(long durationMs, boolean negative) {
        String duration = String.format(Locale.getDefault(), "%s%02d:%02d", negative ? "-" : "",
                TimeUnit.MILLISECONDS.toMinutes(durationMs),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs)));
        return duration;
    }
}
