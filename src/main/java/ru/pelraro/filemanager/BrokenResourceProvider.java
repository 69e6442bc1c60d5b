/*
 * Supplies placeholder drawables, and matching backgrounds, for images and videos that cannot be
 * shown.
 */
package ru.pelraro.filemanager;

import android.graphics.drawable.Drawable;

public interface BrokenResourceProvider {
    Drawable getBrokenImage();

    Drawable getBrokenVideo();

    Drawable getBrokenImageBackground();

    Drawable getBrokenVideoBackground();
}
