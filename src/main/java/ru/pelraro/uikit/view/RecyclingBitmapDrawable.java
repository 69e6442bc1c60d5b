/*
 * Wraps a bitmap drawable with two reference counts, one for caches holding it and one for views
 * showing it, so a bitmap pool can ask whether its bitmap may be reused. Each true call to
 * setIsCached or setIsDisplayed is meant to be paired with a false one. canBeReused holds only
 * once both counts are zero or below, the drawable has been shown at least once, and its bitmap is
 * non-null and not recycled.
 */
package ru.pelraro.uikit.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "RecyclingBitmapDrawable")
public class RecyclingBitmapDrawable extends BitmapDrawable implements ReusableBitmap {

    private static final Log LOG = Log.getLog(RecyclingBitmapDrawable.class);
    private int mCacheRefCount = 0;
    private int mDisplayRefCount = 0;
    private boolean mHasBeenDisplayed;

    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    @Override
    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                mDisplayRefCount++;
                mHasBeenDisplayed = true;
            } else {
                mDisplayRefCount--;
            }
        }
    }

    @Override
    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                mCacheRefCount++;
            } else {
                mCacheRefCount--;
            }
        }
    }

    @Override
    public boolean canBeReused() {
        synchronized (this) {
            // A drawable never displayed is not reusable even with both counts at zero, so a
            // bitmap still waiting to be shown is not handed out.
            if (mCacheRefCount <= 0 && mDisplayRefCount <= 0 && mHasBeenDisplayed && hasValidBitmap()) {
                LOG.d("Bitmap can be reused" + this.toString());
                return true;
            }
            return false;
        }
    }

    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
