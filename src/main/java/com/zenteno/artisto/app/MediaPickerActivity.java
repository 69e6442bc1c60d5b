package com.zenteno.artisto.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.smaper.artisto.R;
import com.zenteno.artisto.fragment.GalleryFoldersFragment;
import com.zenteno.artisto.fragment.MediaPickerGalleryFragment;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.filemanager.BitmapMemoryCache;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.filemanager.GalleryBrowserFoldersFragment;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.uikit.view.RecyclingBitmapDrawable;

/**
 * Gallery picker screen, opened for a result from the camera screen. Opened as it is, it shows its
 * own grid (media_picker_activity). The pickers that extend it give their GalleryParams and show
 * the gallery instead: folders and a media grid whose tap opens the crop screen.
 */
public class MediaPickerActivity extends GalleryActivity {

    private final ThumbnailCache bitmapCache = new ThumbnailCache((int) (Runtime.getRuntime().maxMemory() / 8));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // GalleryActivity and its fragments read the display params from the intent.
        getIntent().putExtra(GalleryBaseFragment.GALLERY_SHOW_EXTRA_PARAMS, (Serializable) createGalleryParams());
        super.onCreate(savedInstanceState);
        if (createGalleryParams() == null) {
            setContentView(R.layout.media_picker_activity);
        }
    }

    /**
     * Only the gallery pickers start on "All media"; this screen's own grid comes with its layout.
     */
    @Override
    protected void performInitialOrder() {
        if (createGalleryParams() != null) {
            super.performInitialOrder();
        }
    }

    /**
     * What the gallery shows; null for this screen's own grid.
     */
    public GalleryBaseFragment.GalleryParams createGalleryParams() {
        return null;
    }

    public int getTitleResId() {
        return R.string.gallery_browser_select_title;
    }

    /**
     * The capture mode of the camera screen that opened the picker.
     */
    public String getMediaMode() {
        return getIntent().getStringExtra("media_mode");
    }

    @Override
    protected GalleryMediaFragment onCreateGalleryMediaFragment() {
        return new MediaPickerGalleryFragment();
    }

    @Override
    protected GalleryBrowserFoldersFragment onCreateGalleryFoldersFragment(GalleryBaseFragment.GalleryParams params) {
        return GalleryFoldersFragment.newInstance(params);
    }

    @Override
    protected BitmapMemoryCache getBitmapCache() {
        return bitmapCache;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.pop_slide_out, R.anim.pop_slide_in);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        reportCancelEvents();
    }

    @Analytics(name = "Back_From_Gallery", type = Analytics.Type.ACTION)
    public void reportCancelEvents() {
        final Map<String, String> attributes = new LinkedHashMap<>();
        // Only a subclass implementing NullContext skips the event. It is logged after the
        // back handling, with no attributes.
        if (!((Object) this instanceof NullContext)) {
            EventLoggers.getEventLogger(this).logEvent("Back_From_Gallery_Action", attributes);
        }
    }

    /**
     * The gallery's thumbnails by the key it gives (the thumbnail id), up to the given bytes. The
     * bitmaps of thumbnails dropped from it are decoded into again once no view shows them.
     */
    private static final class ThumbnailCache extends LruCache<Object, BitmapDrawable> implements BitmapMemoryCache {

        private final Set<SoftReference<RecyclingBitmapDrawable>> reusable = new HashSet<>();

        ThumbnailCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(Object key, BitmapDrawable value) {
            return value.getBitmap().getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, BitmapDrawable oldValue, BitmapDrawable newValue) {
            if (oldValue instanceof RecyclingBitmapDrawable) {
                ((RecyclingBitmapDrawable) oldValue).setIsCached(false);
                // BitmapFactory decodes only into mutable bitmaps.
                if (oldValue.getBitmap().isMutable()) {
                    synchronized (reusable) {
                        reusable.add(new SoftReference<>((RecyclingBitmapDrawable) oldValue));
                    }
                }
            }
        }

        @Override
        public BitmapDrawable getFromMemoryCache(Object data) {
            return get(data);
        }

        @Override
        public void putInMemoryCache(Object data, BitmapDrawable value) {
            if (value instanceof RecyclingBitmapDrawable) {
                ((RecyclingBitmapDrawable) value).setIsCached(true);
            }
            put(data, value);
        }

        @Override
        public int getMemoryCacheMaxSize() {
            return maxSize();
        }

        /**
         * A free bitmap at least as big as the options' sampled ARGB_8888 image, taken out of the
         * pool; null when there is none.
         */
        @Override
        public Bitmap getFromReusableBitmapPool(BitmapFactory.Options options) {
            final int sampleSize = Math.max(1, options.inSampleSize);
            final long bytes = 4L * (options.outWidth / sampleSize) * (options.outHeight / sampleSize);
            synchronized (reusable) {
                for (Iterator<SoftReference<RecyclingBitmapDrawable>> it = reusable.iterator(); it.hasNext(); ) {
                    final RecyclingBitmapDrawable drawable = it.next().get();
                    if (drawable == null) {
                        it.remove();
                    } else if (drawable.canBeReused() && drawable.getBitmap().getByteCount() >= bytes) {
                        it.remove();
                        return drawable.getBitmap();
                    }
                }
            }
            return null;
        }
    }
}
