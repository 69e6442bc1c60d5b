/*
 * Holds a mask catalogue as Gson reads it, a comma-separated order string plus a list of masks,
 * together with the Mask entity that ORMLite also stores as a table row. getMasks joins the two:
 * it keeps only the masks named in the order string, stamps each with its position there and sorts
 * by that position. Masks are equal by name but sort by index, and the copy methods duplicate
 * every field, so copies can change without touching the originals. createStubMask builds a
 * placeholder mask whose preview points at an app resource.
 */
package com.zenteno.artisto.content.entity;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MaskStream implements Copyable<MaskStream>, Cloneable {

    @SerializedName(value = "order")
    private String mOrder;

    @SerializedName(value = "masks")
    private List<Mask> mMasks;

    /**
     * Works on a shallow copy of mMasks, so removals leave the source list intact but setIndex
     * changes the shared Mask objects. Example: order "b,a" with masks a, c, b drops c, gives b
     * index 0 and a index 1, and returns [b, a]. Names must match order entries exactly, because
     * the split keeps any spaces; when a name repeats in the order, indexOf takes its first
     * position. The result is read-only.
     */
    public List<Mask> getMasks() {
        List<Mask> result = new ArrayList<>(mMasks);
        Iterator<Mask> iterator = result.iterator();
        List<String> orderList = getOrder();
        while (iterator.hasNext()) {
            Mask mask = iterator.next();
            int index = orderList.indexOf(mask.getName());
            if (index == -1) {
                iterator.remove();
            } else {
                mask.setIndex(index);
            }
        }
        // Collections.sort is stable, so masks that share an index keep their relative order from
        // mMasks.
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    private static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID));
    }

    /**
     * Index -1 sorts ahead of every mask placed by getMasks, whose indices start at 0. The empty
     * name makes all stub masks equal to each other, and the archive URL stays null.
     */
    public static Mask createStubMask(Context context, int resId) {
        Uri uri = resourceToUri(context, resId);
        Mask mask = new Mask();
        mask.setIndex(-1);
        mask.setPreviewUrl(uri.toString());
        mask.setName("");
        mask.setUzippedArchivePath("");
        return mask;
    }

    /**
     * Splits mOrder on commas without trimming; a null mOrder makes this throw a
     * NullPointerException.
     */
    private List<String> getOrder() {
        final String[] split = mOrder.split(",");
        return Arrays.asList(split);
    }

    @DatabaseTable(tableName = Mask.TABLE_NAME)
    public static final class Mask implements BaseColumns, Copyable<Mask>, Serializable, Cloneable, Comparable<Mask> {

        private static final long serialVersionUID = 4047510537404397004L;

        public static final String TABLE_NAME = "masks_table";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.smaper.artisto.content." + TABLE_NAME;

        public static final String COL_NAME_ARCHIVE_URL = "archive_url";
        public static final String COL_NAME_PREVIEW_URL = "preview_url";
        public static final String COL_NAME_SERVER_ID = "name_id";
        public static final String COL_NAME_INDEX = "mask_index";
        public static final String COL_NAME_UNZIPPED_ARCHIVE_PATH = "unzipped_archive_path";
        public static final String COL_NAME_CACHE_STATUS = "cache_status";
        public static final String COL_NAME_LAST_MODIFIED = "last_modified";

        /**
         * Primary key in the BaseColumns _id column, generated by ORMLite on insert.
         */
        @DatabaseField(generatedId = true, columnName = BaseColumns._ID)
        private long _id;

        @SerializedName(value = "url")
        @DatabaseField(columnName = COL_NAME_ARCHIVE_URL)
        private String mArchiveUrl;

        @SerializedName(value = "preview")
        @DatabaseField(columnName = COL_NAME_PREVIEW_URL)
        private String mPreviewUrl;

        @SerializedName(value = "name")
        @DatabaseField(columnName = COL_NAME_SERVER_ID)
        private String mName;

        @DatabaseField(columnName = COL_NAME_INDEX)
        private int mIndex;

        @DatabaseField(columnName = COL_NAME_UNZIPPED_ARCHIVE_PATH)
        private String mUzippedArchivePath;

        /**
         * Stored as the ordinal of CacheStatus, so reordering that enum changes what existing rows
         * mean; new masks start at NONE.
         */
        @DatabaseField(columnName = COL_NAME_CACHE_STATUS)
        private int mCacheStatus = CacheStatus.NONE.ordinal();

        /**
         * Defaults to the creation time in milliseconds; copy carries the source's value over.
         */
        @DatabaseField(columnName = COL_NAME_LAST_MODIFIED)
        private long mLastModified = System.currentTimeMillis();

        public long getId() {
            return _id;
        }

        public void setId(long id) {
            this._id = id;
        }

        public int getCacheStatus() {
            return mCacheStatus;
        }

        public void setCacheStatus(int cacheStatus) {
            mCacheStatus = cacheStatus;
        }

        public long getLastModified() {
            return mLastModified;
        }

        public void setLastModified(long lastModified) {
            this.mLastModified = lastModified;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Mask{");
            sb.append("_id=").append(_id);
            sb.append(", mArchiveUrl='").append(mArchiveUrl).append('\'');
            sb.append(", mPreviewUrl='").append(mPreviewUrl).append('\'');
            sb.append(", mName='").append(mName).append('\'');
            sb.append(", mIndex=").append(mIndex);
            sb.append(", mUzippedArchivePath='").append(mUzippedArchivePath).append('\'');
            sb.append(", mLastModified=").append(mLastModified);
            sb.append(", mCacheStatus=").append(mCacheStatus);
            sb.append('}');
            return sb.toString();
        }

        @Nullable
        public String getUzippedArchivePath() {
            return mUzippedArchivePath;
        }

        public void setUzippedArchivePath(String uzippedArchivePath) {
            mUzippedArchivePath = uzippedArchivePath;
        }

        public String getArchiveUrl() {
            return mArchiveUrl;
        }

        public String getPreviewUrl() {
            return mPreviewUrl;
        }

        public void setPreviewUrl(String previewUrl) {
            mPreviewUrl = previewUrl;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public int getIndex() {
            return mIndex;
        }

        public Mask setIndex(int index) {
            mIndex = index;
            return this;
        }

        /**
         * Equality and hashCode use mName alone, so a copy or a reloaded row with the same name is
         * equal whatever its index, path or status.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Mask)) return false;

            Mask mask = (Mask) o;

            return mName != null ? mName.equals(mask.mName) : mask.mName == null;

        }

        @Override
        public int hashCode() {
            return mName != null ? mName.hashCode() : 0;
        }

        @Override
        public int compareTo(@NonNull Mask another) {
            // Orders by mIndex alone, ascending; unlike equals, masks with different names but the
            // same index compare as 0.
            return mIndex < another.mIndex ? -1 : mIndex == another.mIndex ? 0 : 1;
        }

        public enum CacheStatus {
            NONE, DIRTY, DONE
        }

        @Override
        public Mask copy() {
            // Copies every field including _id, so the copy refers to the same table row as the
            // original.
            Mask mask = new Mask();
            mask.mPreviewUrl = mPreviewUrl;
            mask.mArchiveUrl = mArchiveUrl;
            mask.mName = mName;
            mask.mIndex = mIndex;
            mask.mUzippedArchivePath = mUzippedArchivePath;
            mask.mCacheStatus = mCacheStatus;
            mask._id = _id;
            mask.mLastModified = mLastModified;
            return mask;
        }
    }

    @Override
    public MaskStream copy() {
        MaskStream maskStream = new MaskStream();
        maskStream.mOrder = mOrder;
        // Each mask is copied, so index changes that getMasks makes on the copy do not reach this
        // stream's masks.
        maskStream.mMasks = makeMasksCopy(mMasks);
        return maskStream;
    }

    /**
     * Returns a new mutable list of copied masks in the same order; an empty input yields an empty
     * list.
     */
    public static List<Mask> makeMasksCopy(List<Mask> masks) {
        List<Mask> masksCopy = new ArrayList<>();
        for (Mask mask : masks) {
            masksCopy.add(mask.copy());
        }
        return masksCopy;
    }
}
