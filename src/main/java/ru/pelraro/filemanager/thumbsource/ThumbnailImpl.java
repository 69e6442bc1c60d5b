/*
 * Immutable Thumbnail filled through a fluent Builder: callers set fields on the builder, then
 * createThumbnail copies them into a new instance. Identity is the MediaStore id alone, which both
 * equals and hashCode use. The source is kept as a file path and turned into a file Uri on each
 * request.
 */
package ru.pelraro.filemanager.thumbsource;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;

public class ThumbnailImpl implements Thumbnail {

    private final long mId;
    @Nullable
    private Point mSourceDimensions;
    private final String mSource;
    private final int mOrientation;
    private final String mBucketName;
    private final long mBucketId;
    private final long mModifiedTime;
    @Nullable
    private PlaybackData mPlaybackData;

    /**
     * Fields never set on the builder keep Java defaults: 0 for the numbers and null for
     * dimensions, path, bucket name and playback data.
     */
    public ThumbnailImpl(Builder builder) {
        mId = builder.mId;
        mSourceDimensions = builder.mSourceDimensions;
        mOrientation = builder.mOrientation;
        mBucketId = builder.mBucketId;
        mBucketName = builder.mBucketName;
        mPlaybackData = builder.mPlaybackData;
        mSource = builder.mSource;
        mModifiedTime = builder.mModifiedTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public long getId() {
        return mId;
    }

    @Nullable
    @Override
    public Point getSourceDimensions() {
        return mSourceDimensions;
    }

    @Override
    public Uri getSource() {
        // Builds a new file Uri from the stored path on every call; a null path makes the File
        // constructor throw NullPointerException.
        return Uri.fromFile(new File(mSource));
    }

    @Override
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public String getBucketName() {
        return mBucketName;
    }

    @Override
    public long getBucketId() {
        return mBucketId;
    }

    @Override
    public long getModifiedTime() {
        return mModifiedTime;
    }

    @Nullable
    @Override
    public PlaybackData getPlaybackData() {
        return mPlaybackData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only class and id are compared, so two instances with the same id but different paths,
        // times or media types are equal.
        if (o == null || getClass() != o.getClass()) return false;

        ThumbnailImpl that = (ThumbnailImpl) o;

        if (mId != that.mId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, consistent with equals
        // using only the id.
        return (int) (mId ^ (mId >>> 32));
    }

    public static class Builder {
        private long mId;
        private Point mSourceDimensions;
        private String mSource;
        private int mOrientation;
        private String mBucketName;
        private long mBucketId;
        private long mModifiedTime;
        private PlaybackData mPlaybackData;

        public Builder setId(long id) {
            mId = id;
            return this;
        }

        /**
         * Takes a file system path, not a Uri string; getSource wraps it with Uri.fromFile.
         */
        public Builder setSource(String uri) {
            mSource = uri;
            return this;
        }

        public Builder setSourceDimensions(Point point) {
            mSourceDimensions = point;
            return this;
        }

        public Builder setLastModified(long time) {
            mModifiedTime = time;
            return this;
        }

        public Builder setOrientation(int orientation) {
            mOrientation = orientation;
            return this;
        }

        public Builder setBucketId(long bucketId) {
            mBucketId = bucketId;
            return this;
        }

        public Builder setBucketName(String bucketName) {
            mBucketName = bucketName;
            return this;
        }

        public Builder setPlaybackData(PlaybackData playbackData) {
            mPlaybackData = playbackData;
            return this;
        }

        /**
         * Each call yields a new instance holding the builder's current values, which lets one
         * builder be reused across cursor rows.
         */
        public ThumbnailImpl createThumbnail() {
            return new ThumbnailImpl(this);
        }
    }
}
