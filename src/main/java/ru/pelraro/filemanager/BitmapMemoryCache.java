/*
 * Contract for an in-memory cache of bitmap drawables keyed by any object, reporting its maximum
 * size and supplying reusable bitmaps that match given decode options.
 */
package ru.pelraro.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public interface BitmapMemoryCache {
    BitmapDrawable getFromMemoryCache(Object data);

    void putInMemoryCache(Object data, BitmapDrawable value);

    int getMemoryCacheMaxSize();

    Bitmap getFromReusableBitmapPool(BitmapFactory.Options initOptions);
}
