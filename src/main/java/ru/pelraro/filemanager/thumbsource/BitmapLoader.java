/*
 * Decodes thumbnail bitmaps for images and videos, sized to a requested width and height and
 * optionally to a byte limit. loadBitmap picks the media kind by whether the thumbnail has
 * playback data, then prefers a MediaStore thumbnail file already on disk. Without one, it queues
 * system thumbnail generation for later calls and decodes from the source image, or from the
 * video's mini thumbnail, instead. Sample sizes come from SourceType.getInSampleSize. A
 * BitmapMemoryCache, when set, supplies reusable bitmaps for decoding and receives each result
 * wrapped in an OrientedBitmap.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

import ru.pelraro.filemanager.BitmapMemoryCache;
import ru.pelraro.filemanager.camera.OrientedBitmap;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Object that should be used to load thumbnails
 */
@LogConfig(logLevel = Level.D, logTag = "BitmapLoader")
public class BitmapLoader {


    /**
     * A bitmap may be decoded whole only if its pixels, at 4 bytes each, fit in this share of the
     * maximum heap.
     */
    private static final float MAX_BITMAP_TO_HEAP_RATIO_DURING_LOADING = 0.25f;
    private static final Log LOG = Log.getLog(BitmapLoader.class);
    private static final SystemThumbnailGenerator sGenerator = new SystemThumbnailGenerator();
    private static final long BYTES_PER_PIXEL = 4L;
    @Nullable
    private BitmapMemoryCache mCacheInterface;
    private final Context mContext;

    public BitmapLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setCache(BitmapMemoryCache cacheInterface) {
        mCacheInterface = cacheInterface;
    }

    /**
     * A maxSize of 0 disables the byte cap, since the max-size loop only runs while maxSize is
     * positive.
     */
    @Nullable
    public Bitmap loadBitmap(Thumbnail thumbnail, int reqWidth, int reqHeight) {
        return loadBitmap(thumbnail, reqWidth, reqHeight, 0);
    }

    /**
     * Looks only in the memory cache and never decodes; returns null when there is no cache or no
     * entry.
     */
    @Nullable
    public BitmapDrawable peekBitmap(Thumbnail thumbnail) {
        return mCacheInterface != null ? mCacheInterface.getFromMemoryCache(thumbnail.getId()) : null;
    }

    /**
     * Exceptions are logged, and whatever bitmap was produced before the failure is returned,
     * usually null. A MediaStore thumbnail counts only if its file exists and is non-empty. When
     * the thumbnail already knows its source dimensions, no bounds decode of the full source is
     * needed.
     */
    @Nullable
    public Bitmap loadBitmap(Thumbnail thumbnail, int reqWidth, int reqHeight, long maxSize) {
        Bitmap bitmap = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            SourceType type = thumbnail.getPlaybackData() != null ? SourceType.VIDEO : SourceType.IMAGE;
            String cachedThumbPath = type.getCachedThumbPath(contentResolver, thumbnail.getId());

            if (!TextUtils.isEmpty(cachedThumbPath)) {
                BitmapFactory.Options opts = type.createBitmapOptionsFromThumbnail(cachedThumbPath, reqWidth, reqHeight, maxSize, mCacheInterface);
                // isDecodingSafe rejects a BMP whose full size exceeds the heap share; then null
                // is returned and nothing is cached.
                bitmap = isDecodingSafe(opts) ? BitmapFactory.decodeFile(cachedThumbPath, opts) : null;
            } else {
                requestSystemThumbnailGeneration(mContext, thumbnail);
                BitmapFactory.Options opts = isSourceDimensionsValid(thumbnail)
                        ? type.createBitmapOptionsFromThumbnail(thumbnail.getSourceDimensions(), reqWidth, reqHeight, maxSize, mCacheInterface)
                        : type.createBitmapOptionsFromSource(thumbnail.getSource().getPath(), reqWidth, reqHeight, maxSize, mCacheInterface);
                bitmap = type.createThumbnail(mContext, thumbnail, opts, reqWidth, reqHeight, maxSize);
            }
            return addToCache(thumbnail, bitmap);
        } catch (Exception e) {
            LOG.d("error decoding bitmap", e);
        }
        return bitmap;
    }

    private void requestSystemThumbnailGeneration(Context context, Thumbnail thumbnail) {
        sGenerator.generateSystemThumbnail(context, thumbnail);

    }

    private boolean isSourceDimensionsValid(Thumbnail thumbnail) {
        Point point = thumbnail.getSourceDimensions();
        return point != null && point.x > 0 && point.y > 0;
    }

    /**
     * Caches under the thumbnail id with orientation attached. A null bitmap or a missing cache
     * leaves the cache untouched, and the same bitmap is returned either way.
     */
    private Bitmap addToCache(Thumbnail thumbnail, @Nullable Bitmap bitmap) {
        if (bitmap != null) {

            if (mCacheInterface != null) {
                OrientedBitmap orientedBitmap = new OrientedBitmap(mContext.getResources(), bitmap, thumbnail.getOrientation());
                mCacheInterface.putInMemoryCache(thumbnail.getId(), orientedBitmap);
            }
        }
        return bitmap;
    }


    /**
     * True for any non-BMP type, and for a BMP only when its full size fits the heap share.
     */
    public static boolean isDecodingSafe(BitmapFactory.Options options) {
        return isSampleSizeDecoderWouldWork(options) || mayLoadWholeBitmap(options);
    }

    /**
     * Reads the out fields left by a bounds decode. Example: a 256 MiB max heap gives 64 MiB, or
     * 16,777,216 pixels at 4 bytes, so a 4000x3000 image (12,000,000 pixels) may be loaded whole.
     */
    private static boolean mayLoadWholeBitmap(BitmapFactory.Options options) {
        return (long) (getMaxHeapSize() * MAX_BITMAP_TO_HEAP_RATIO_DURING_LOADING) / BYTES_PER_PIXEL >= (long) options.outWidth * options.outHeight;
    }

    private static long getMaxHeapSize() {
        return Runtime.getRuntime().maxMemory();
    }


    private static boolean isSampleSizeDecoderWouldWork(BitmapFactory.Options options) {
        return !"image/bmp".equals(options.outMimeType);
    }

    /**
     * Returns 0 when the cursor is null or has no row for the id; the cursor is closed in every
     * case.
     */
    public static int getOrientation(ContentResolver cr, long contentId) {
        Cursor c = null;
        int orientation = 0;
        try {
            c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.ORIENTATION},
                    MediaStore.Images.Media._ID + "=" + contentId, null);
            if (c != null && c.moveToFirst()) {
                orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return orientation;
    }

    /**
     * Each media kind differs in where its cached thumbnail path is queried, how decode options
     * are built from the source, and how the fallback thumbnail is produced.
     */
    enum SourceType {
        IMAGE {
            @Override
            PathQuery getThumbnailQuery(ContentResolver contentResolver) {
                return new ThumbnailQueries.ImageThumbnailPathQuery(contentResolver);
            }

            // An image source is read like a thumbnail file: a bounds decode followed by sampling.
            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String sourcePath, int reqWidth, int reqHeight, long maxSize, BitmapMemoryCache cacheInterface) {
                return createBitmapOptionsFromThumbnail(sourcePath, reqWidth, reqHeight, maxSize, cacheInterface);
            }

            @Override
            public Bitmap createThumbnail(Context context, Thumbnail thumbnail, BitmapFactory.Options options, int width, int height, long maxSize) {
                long time = System.currentTimeMillis();
                Bitmap res = BitmapFactory.decodeFile(thumbnail.getSource().getPath(), options);
                long end = System.currentTimeMillis();
                LOG.i("decode speed " + (end - time));
                return res;
            }
        },
        VIDEO {
            @Override
            PathQuery getThumbnailQuery(ContentResolver contentResolver) {
                return new ThumbnailQueries.VideoThumbnailPathQuery(contentResolver);
            }

            @Override
            public BitmapFactory.Options createBitmapOptionsFromSource(String sourcePath, int reqWidth, int reqHeight, long maxSize, BitmapMemoryCache cacheInterface) {
                return new BitmapFactory.Options();
            }

            @Override
            Bitmap createThumbnail(Context context, Thumbnail thumbnail, BitmapFactory.Options options, int width, int height, long maxSize) {
                return createVideoThumbnail(context, thumbnail.getId(), width, height, maxSize);
            }

            private Bitmap createVideoThumbnail(Context context, long thumbnailId, int reqWidth, int reqHeight, long maxSize) {
                return getScaledBitmap(reqWidth, reqHeight, maxSize, MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId, MediaStore.Video.Thumbnails.MINI_KIND, null));
            }
        };

        /**
         * Example with no byte cap: a 512x384 raw bitmap and a 128x128 request give sample size 2,
         * so the result is 256x192. Returns null when MediaStore gave no bitmap.
         */
        @Nullable
        Bitmap getScaledBitmap(int width, int height, long maxSize, @Nullable Bitmap raw) {
            if (raw == null) {
                return null;
            }
            int scaledWidth = raw.getWidth();
            int scaledHeight = raw.getHeight();
            float sampleSize = getInSampleSize(width, height, scaledWidth, scaledHeight, maxSize);
            return Bitmap.createScaledBitmap(raw, Math.round(scaledWidth / sampleSize), Math.round(scaledHeight / sampleSize), true);
        }

        abstract PathQuery getThumbnailQuery(ContentResolver contentResolver);

        abstract Bitmap createThumbnail(Context context, Thumbnail thumbnail, BitmapFactory.Options options, int width, int height, long maxSize);

        /**
         * Returns the first column of the first row only when it names an existing, non-empty
         * file. A null cursor, no row, an empty path, or a missing or zero-length file all give
         * null. The finally block closes the cursor on each early return.
         */
        private String getCachedThumbPath(ContentResolver resolver, long id) {
            Cursor query = getThumbnailQuery(resolver).query(id);
            try {
                if (query != null) {
                    if (!query.moveToFirst()) {
                        return null;
                    }
                    String folder = query.getString(0);
                    if (TextUtils.isEmpty(folder)) {
                        return null;
                    }
                    final File file = new File(folder);
                    if (!file.exists()) {
                        return null;
                    }
                    if (file.length() <= 0) {
                        return null;
                    }
                    return folder;
                }
            } finally {
                if (query != null) {
                    query.close();
                }
            }
            return null;
        }

        public abstract BitmapFactory.Options createBitmapOptionsFromSource(String sourcePath, int reqWidth, int reqHeight, long maxSize, BitmapMemoryCache cacheInterface);

        /**
         * Makes two passes over one options object. The bounds-only decode fills outWidth,
         * outHeight and outMimeType without allocating pixels. Sampling and reuse are then added,
         * and inJustDecodeBounds is cleared so the caller's decodeFile does the real decode.
         */
        public BitmapFactory.Options createBitmapOptionsFromThumbnail(String thumbnailPath, int reqWidth, int reqHeight, long maxSize, BitmapMemoryCache cacheInterface) {
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbnailPath, options);
            int height = options.outHeight;
            options.inSampleSize = getInSampleSize(reqWidth, reqHeight, options.outWidth, height, maxSize);
            addInBitmapOpts(options, cacheInterface);
            options.inJustDecodeBounds = false;
            return options;
        }

        /**
         * Reads no file. outWidth and outHeight are filled by hand before the reusable-pool
         * lookup, so the options carry the source size just as after a bounds decode.
         */
        public BitmapFactory.Options createBitmapOptionsFromThumbnail(Point sourceDimensions, int reqWidth, int reqHeight, long maxSize, BitmapMemoryCache cacheInterface) {
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inSampleSize = getInSampleSize(reqWidth, reqHeight, sourceDimensions.x, sourceDimensions.y, maxSize);
            options.outWidth = sourceDimensions.x;
            options.outHeight = sourceDimensions.y;
            addInBitmapOpts(options, cacheInterface);
            return options;
        }

        /**
         * inMutable is set whenever a cache exists, because inBitmap targets must be mutable and
         * these results may later be reused that way. A pooled bitmap, if offered, is decoded into
         * instead of allocating a new one.
         */
        private void addInBitmapOpts(BitmapFactory.Options options, BitmapMemoryCache cacheInterface) {
            if (cacheInterface != null) {
                options.inMutable = true;
                Bitmap reusable = cacheInterface.getFromReusableBitmapPool(options);
                if (reusable != null) {
                    options.inBitmap = reusable;
                    LOG.d("inBitmap!!");
                }
            }

        }

        /**
         * Example: req 200x200, source 1600x1200: sample 2 -> 800x600, 4 -> 400x300.
         * The next doubling would give 200x150, below the request, so 4 is kept before the max-size step.
         */
        public int getInSampleSize(int reqWidth, int reqHeight, int width, int height, long maxSize) {
            int inSampleSize = 1;

            // Doubles the sample size while the next halving still keeps width and height at or above the requested ones.
            if ((height > reqHeight || width > reqWidth) && reqWidth > 0 && reqHeight > 0) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize >= reqHeight)
                        && (halfWidth / inSampleSize >= reqWidth)) {
                    inSampleSize *= 2;
                }
            }
            // The byte cap can only raise the sample size further. Example with no requested size:
            // 4000x3000 with maxSize 8,000,000 predicts 48,000,000 bytes at 1, 12,000,000 at 2 and
            // 3,000,000 at 4, so 4 is returned.
            inSampleSize = calculateInSampleSizeAccordingToMaxSize(width, height, inSampleSize, maxSize);
            return inSampleSize;
        }

        private int calculateInSampleSizeAccordingToMaxSize(int width, int height, int inSampleSize, long maxSize) {
            while (predictedSize(width, height, inSampleSize) > maxSize && maxSize > 0) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }

        /**
         * Divides by the square of the sample size, since sampling shrinks both sides.
         */
        private long predictedSize(int width, int height, int inSampleSize) {
            return (height * width / (inSampleSize * inSampleSize)) * 4L;
        }
    }

}
