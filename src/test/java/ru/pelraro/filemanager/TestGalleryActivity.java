/*
 * Subclasses GalleryActivity for tests, setting its theme before the parent's onCreate runs. It
 * also backs every BitmapMemoryCache it hands out with one map held by the activity.
 */
package ru.pelraro.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A GalleryActivity as an app's picker makes one (tests only): it supplies the theme and a
 * bitmap cache.
 */
public class TestGalleryActivity extends GalleryActivity {

    /**
     * A ConcurrentHashMap allows gets and puts from different threads; it rejects null keys and
     * values with an exception.
     */
    private final Map<Object, BitmapDrawable> cache = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate builds the views.
        setTheme(R.style.GalleryBrowserTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BitmapMemoryCache getBitmapCache() {
        // Each call returns a new wrapper, but all wrappers share the same map, so cached
        // drawables stay.
        return new BitmapMemoryCache() {
            @Override
            public BitmapDrawable getFromMemoryCache(Object data) {
                return cache.get(data);
            }

            @Override
            public void putInMemoryCache(Object data, BitmapDrawable value) {
                cache.put(data, value);
            }

            @Override
            public int getMemoryCacheMaxSize() {
                // Reports a cap of 4 * 1024 * 1024 = 4,194,304 bytes; the map itself has no bound.
                return 4 * 1024 * 1024;
            }

            @Override
            public Bitmap getFromReusableBitmapPool(BitmapFactory.Options initOptions) {
                // Returning null offers no bitmap for reuse.
                return null;
            }
        };
    }
}
