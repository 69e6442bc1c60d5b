/*
 * Lists the device's photos and videos from the MediaStore content provider as one list of
 * Thumbnail records, newest modification first, and hands bitmap loading to a BitmapLoader.
 * getThumbnails runs an image query and then a video query, each sorted by date_modified
 * descending and capped by the same limit. It reads both through one MediaCursor whose underlying
 * cursor is swapped between them, then merges the two lists. An optional BucketFilter becomes an
 * SQL IN clause on bucket_id, and any exception during loading yields an empty list instead of
 * propagating.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.filemanager.cursor.MediaCursor;
import ru.pelraro.filemanager.BitmapMemoryCache;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ContentProviderSource")
public class ContentProviderThumbnailSource implements ThumbnailSource {
    private final Log LOG = Log.getLog(ContentProviderThumbnailSource.class);

    @NonNull
    private final Context mContext;
    private final BitmapLoader mBitmapLoader;


    /**
     * Positions 0 through 5 name the same columns in both projections; only position 6 differs,
     * orientation here and duration in the video one.
     */
    private static final String[] sProjectionPhoto = {
            MediaStore.Images.ImageColumns._ID,        								//0
            MediaStore.Images.ImageColumns.BUCKET_ID,   					        //1
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,                     //2
            MediaStore.Images.ImageColumns.DATA,                                    //3
            MediaStore.Images.ImageColumns.DATE_TAKEN,                              //4
            MediaStore.Images.ImageColumns.DATE_MODIFIED,                           //5
            MediaStore.Images.ImageColumns.ORIENTATION                              //6
    };

    private static final String[] sProjectionVideo = {
            MediaStore.Video.VideoColumns._ID,                                      //0
            MediaStore.Video.VideoColumns.BUCKET_ID,                                //1
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,                      //2
            MediaStore.Video.VideoColumns.DATA,                                     //3
            MediaStore.Video.VideoColumns.DATE_TAKEN,                               //4
            MediaStore.Video.VideoColumns.DATE_MODIFIED,                            //5
            MediaStore.Video.VideoColumns.DURATION                                  //6
    };

    /**
     * The cache may be null; it is handed straight to the BitmapLoader, and this class never reads
     * it again.
     */
    public ContentProviderThumbnailSource(@NonNull Context context, @Nullable BitmapMemoryCache cache) {
        mContext = context;
        mBitmapLoader = new BitmapLoader(context);
        mBitmapLoader.setCache(cache);
    }

    @NonNull
    @Override
    public List<Thumbnail> getThumbnails() {
        // A limit of 0 means no cap: buildLimitStatement adds no LIMIT clause and mergeThumbnails
        // keeps every row.
        return getThumbnails(0);
    }

    @NonNull
    @Override
    public List<Thumbnail> getThumbnails(BucketFilter bucketFilter) {
        return getThumbnails(0, bucketFilter);
    }

    @NonNull
    @Override
    public List<Thumbnail> getThumbnails(int limit) {
        // A null filter produces a null selection, so rows from every bucket are returned.
        return getThumbnails(limit, null);
    }

    @NonNull
    @Override
    public List<Thumbnail> getThumbnails(int limit, BucketFilter bucketFilter) {
        List<Thumbnail> thumbnails;
        MediaCursor cursor = null;
        try {
            // Each query gets the full limit because the newest N items can all be photos or all
            // be videos; merging two newest-first lists of at most N items each still yields the
            // true newest N.
            Cursor imagesCursor = loadImages(limit, bucketFilter);
            cursor = new MediaCursor(mContext, imagesCursor);

            List<Thumbnail> thumbnailPhotos = new ArrayList<>(cursor.getCount());
            parseThumbnails(cursor, false, thumbnailPhotos);



            Cursor videosCursor = loadVideos(limit, bucketFilter);
            // The same wrapper is reused for the video rows, so the finally block closes whichever
            // cursor it holds last.
            cursor.changeCursor(videosCursor);

            List<Thumbnail> thumbnailVideos = new ArrayList<>(cursor.getCount());
            parseThumbnails(cursor, true, thumbnailVideos);

            thumbnails = mergeThumbnails(thumbnailPhotos, thumbnailVideos, limit, new ModifiedTimeComparator());
        } catch (Exception e) {
            LOG.d("error loading pics", e);
            thumbnails = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnails;
    }

    // Merges two lists sorted newest first into one, keeping at most limit items (all when limit <= 0).
    private <T> List<T> mergeThumbnails(List<T> photos, List<T> videos, int limit, Comparator<T> comparator) {
        int overallCount = photos.size() + videos.size();
        limit = limit > 0 ? limit : overallCount;
        List<T> result = new ArrayList<>(limit);

        int i = 0, j = 0;
        // Example with modified times photos [9,5], videos [7,5] and limit 3: 9 beats 7 so photo 9
        // goes first, 5 loses to 7 so video 7 follows, 5 against 5 is not greater so the video
        // wins the tie, and the loop stops at size 3.
        while (i < photos.size() && j < videos.size() && result.size() < limit) {
            if (comparator.compare(photos.get(i), videos.get(j)) > 0) {
                result.add(photos.get(i));
                i++;
            } else {
                result.add(videos.get(j));
                j++;
            }
        }

        // The loop ends early only when one list runs out or the limit is reached, so at most one
        // list still has items here and the else-if covers both cases.
        if (result.size() < limit) {
            int remaining = limit - result.size();
            if (i < photos.size()) {
                result.addAll(photos.subList(i, Math.min(photos.size(), i + remaining)));
            } else if (j < videos.size()) {
                result.addAll(videos.subList(j, Math.min(videos.size(), j + remaining)));
            }
        }
        return result;
    }

    @Nullable
    public Bitmap loadBitmap(Thumbnail info, int maxWidth, int maxHeight, long orientation) {
        return mBitmapLoader.loadBitmap(info, maxWidth, maxHeight, orientation);
    }

    @Nullable
    public Bitmap loadBitmap(Thumbnail thumbnail, int maxWidth, int maxHeight) {
        return mBitmapLoader.loadBitmap(thumbnail, maxWidth, maxHeight);
    }

    @Nullable
    public BitmapDrawable peekBitmap(Thumbnail thumbnail) {
        return mBitmapLoader.peekBitmap(thumbnail);
    }

    /**
     * One builder serves every row of this call; each valid row overwrites the same setters and
     * createThumbnail copies the values into a new instance. Photo rows get no playback data
     * because a fresh builder is made per call and the setter runs only when forVideos is true.
     */
    private void parseThumbnails(MediaCursor cursor, boolean forVideos, List<Thumbnail> result) {
        ThumbnailImpl.Builder builder = ThumbnailImpl.builder();
        while (cursor.moveToNext()) {
            // Rows the cursor reports as invalid are skipped, so the result can hold fewer items
            // than the cursor's count.
            if (cursor.isValid()) {
                builder.setId(cursor.getId())
                        .setBucketId(cursor.getBucketId())
                        .setBucketName(cursor.getBucketName())
                        .setSource(cursor.getPath())
                        .setOrientation(cursor.getOrientation())
                        .setLastModified(cursor.getDateModified());
                // Below API 16 no dimensions are set, so getSourceDimensions returns null.
                if (supportSystemWidthHeight()) {
                    builder.setSourceDimensions(cursor.getDimensions());
                }

                if (forVideos) {
                    builder.setPlaybackData(cursor.getPlaybackData());
                }
                result.add(builder.createThumbnail());
            }
        }
    }

    private Cursor loadVideos(int limit, BucketFilter filter) {
        ContentResolver resolver = mContext.getContentResolver();
        // The LIMIT clause rides on the sortOrder argument; limit 20 gives "date_modified DESC
        // LIMIT 20". Selection arguments are null because the bucket ids are written into the
        // selection text.
        return resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                getVideosProjection(),
                buildSelectionStatement(filter),
                null,
                buildSortStatement() + buildLimitStatement(limit));
    }

    private Cursor loadImages(int limit, BucketFilter filter) {
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                getPhotosProjection(),
                buildSelectionStatement(filter),
                null,
                buildSortStatement() + buildLimitStatement(limit));
    }

    private String buildLimitStatement(int limit) {
        return limit > 0 ? " LIMIT " + limit : "";
    }

    private String buildSortStatement() {
        // The constant is inherited from MediaStore.MediaColumns, so the same column name also
        // works for the video table.
        return MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC ";
    }

    @Nullable
    private String buildSelectionStatement(BucketFilter filter) {
        String result = null;
        if (filter != null) {
            // The bucket_id column has the same name in the image and video tables, so this one
            // selection serves both queries.
            String columnBucketId = MediaStore.Video.VideoColumns.BUCKET_ID;
            StringBuilder builder = new StringBuilder(columnBucketId);
            builder.append(" IN (");
            Long[] bucketIds = filter.forBucketIds();
            for (long id : bucketIds) {
                builder.append(id);
                builder.append(",");
            }
            // Drops the comma after the last id; ids 3 and 8 give "bucket_id IN (3,8)".
            builder.setLength(builder.length() - 1);
            builder.append(")");
            result = builder.toString();
        }
        return result;
    }

    private String[] getVideosProjection() {
        return sProjectionVideo;
    }

    /**
     * Built on every call; on API 16 and up WIDTH and HEIGHT follow the seven shared columns at
     * positions 7 and 8.
     */
    private String[] getPhotosProjection() {
        List<String> projection = new ArrayList<>();
        projection.addAll(Arrays.asList(sProjectionPhoto));

        if (supportSystemWidthHeight()) {
            projection.add(MediaStore.Images.ImageColumns.WIDTH);
            projection.add(MediaStore.Images.ImageColumns.HEIGHT);
        }
        return projection.toArray(new String[projection.size()]);
    }

    private boolean supportSystemWidthHeight() {
        // The WIDTH and HEIGHT image columns exist only from API 16 (Jelly Bean), so both the
        // projection and the parsing check this.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Orders by modification time ascending; mergeThumbnails takes the photo only when this
     * returns a positive value, that is, when the photo is strictly newer. Identical references
     * compare equal without reading any time.
     */
    private static class ModifiedTimeComparator implements Serializable, Comparator<Thumbnail> {
        private static final long serialVersionUID = 6115987669512332594L;

        @Override
        public int compare(Thumbnail lhs, Thumbnail rhs) {
            if (lhs == rhs) {
                return 0;
            } else {
                return Long.valueOf(lhs.getModifiedTime()).compareTo(rhs.getModifiedTime());
            }
        }
    }
}
