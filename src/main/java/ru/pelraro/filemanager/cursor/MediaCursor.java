/*
 * Reads typed fields from the current row of a MediaStore query cursor, looking up each column
 * index by name once and caching it. Callers position the row with moveToFirst or moveToNext and
 * then call the getters, which read whatever row the cursor is on. changeCursor swaps in a new
 * cursor, clears the index cache because those indexes belong to the old cursor's columns, and
 * closes the old cursor. Duration, width, height and orientation tolerate absent columns, while
 * the other getters assume their column is present.
 */
package ru.pelraro.filemanager.cursor;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.R;
import ru.pelraro.filemanager.thumbsource.Thumbnail;

public class MediaCursor {

    private final String mDefaultBucketName;
    private Cursor mCursor;
    /**
     * Maps a column name to its index in mCursor, including -1 for absent columns so the failed
     * lookup is not repeated. The entries are valid only for the current cursor.
     */
    private Map<String, Integer> mColumnIndexCache;

    public MediaCursor(Context context, @NonNull Cursor cursor) {
        mDefaultBucketName = context.getString(R.string.default_bucket_name);
        mCursor = cursor;
        mColumnIndexCache = new HashMap<>();
    }

    public void changeCursor(@NonNull Cursor cursor) {
        // Passing the current cursor again does nothing, so it is not closed while still in use.
        if (mCursor != cursor) {
            Cursor oldCursor = mCursor;
            mCursor = cursor;
            // Cleared before any further read, so no index from the old cursor is applied to the
            // new one.
            resetIndexCache();
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    private void resetIndexCache() {
        mColumnIndexCache.clear();
    }

    public String getBucketName() {
        int idx = getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        String name = mCursor.getString(idx);
        // Null or empty bucket names fall back to the localized default bucket name.
        if (TextUtils.isEmpty(name)) {
            name = mDefaultBucketName;
        }
        return name;
    }

    public long getDateModified() {
        int idx = getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        return mCursor.getLong(idx);
    }

    public String getPath() {
        int idx = getColumnIndex(MediaStore.MediaColumns.DATA);
        return mCursor.getString(idx);

    }

    public long getId() {
        int idx = getColumnIndex(MediaStore.MediaColumns._ID);
        return mCursor.getLong(idx);
    }

    public long getBucketId() {
        int idx = getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
        return mCursor.getLong(idx);
    }

    @Nullable
    public Thumbnail.PlaybackData getPlaybackData() {
        int idx = getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        long duration = 0;
        // Without a duration column the duration stays 0, so the text reads "00:00".
        if (idx != -1) {
            duration = mCursor.getLong(idx);
        }
        return new PlaybackDuration(duration);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Nullable
    public Point getDimensions() {
        Point point = null;
        int w = getColumnIndex(MediaStore.Video.VideoColumns.WIDTH);
        int h = getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT);
        // A point is returned only when both columns exist; otherwise the result is null.
        if (!(w == -1 || h == -1)) {
            int width = mCursor.getInt(w);
            int height = mCursor.getInt(h);
            point = new Point(width, height);
        }
        return point;
    }

    public int getOrientation() {
        int orientation = 0;
        int idx = getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        if (idx != -1) {
            orientation = mCursor.getInt(idx);
        }
        return orientation;
    }

    public boolean isValid() {
        // A row counts as valid when it has a path and a non-negative modification date.
        return getPath() != null && getDateModified() >= 0;
    }

    public boolean moveToNext() {
        return mCursor != null && mCursor.moveToNext();
    }

    public boolean moveToFirst() {
        return mCursor != null && mCursor.moveToFirst();
    }

    public void close() {
        // Keeps the cursor reference, so isClosed then reports true through mCursor.isClosed().
        resetIndexCache();
        if (mCursor != null) {
            mCursor.close();
        }
    }

    public boolean isClosed() {
        return mCursor == null || mCursor.isClosed();
    }

    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    private int getColumnIndex(String columnName) {
        Integer i = mColumnIndexCache.get(columnName);
        // A null here means the column has not been looked up yet, while a stored -1 means it was
        // looked up and is absent.
        if (i == null) {
            i = mCursor.getColumnIndex(columnName);
            mColumnIndexCache.put(columnName, i);
        }
        return i;
    }

    private static class PlaybackDuration implements Thumbnail.PlaybackData {

        private static final String TEMPLATE = "%02d:%02d";
        private long mDuration;
        private String mRepresentation;

        public PlaybackDuration(long d) {
            mDuration = d;
            // The text is built once here, so toString does no formatting.
            mRepresentation = convertDuration(d);
        }

        /**
         * Gives whole minutes, then the seconds left over after them; minutes do not roll into
         * hours. Example: 125,000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05", and
         * 3,725,000 ms gives "62:05".
         */
        private static String convertDuration(long d) {
            return String.format(Locale.getDefault(), TEMPLATE, TimeUnit.MILLISECONDS.toMinutes(d),
                    TimeUnit.MILLISECONDS.toSeconds(d) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(d)));
        }

        @Override
        public long getDuration() {
            return mDuration;
        }

        @Override
        public String toString() {
            return mRepresentation;
        }
    }
}
