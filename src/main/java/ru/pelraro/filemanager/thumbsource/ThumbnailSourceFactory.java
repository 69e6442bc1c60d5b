/*
 * Creates the ThumbnailSource in use, a ContentProviderThumbnailSource given the application
 * context, so the source holds no reference to a shorter-lived Activity context.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.filemanager.BitmapMemoryCache;

public class ThumbnailSourceFactory {

    public static ThumbnailSource createSource(Context context, @Nullable BitmapMemoryCache cache) {
        return new ContentProviderThumbnailSource(context.getApplicationContext(), cache);
    }

}
