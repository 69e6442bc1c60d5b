/*
 * Read-only view of one photo or video: its MediaStore id, file location, bucket, modification
 * time, orientation, optional pixel size and optional playback data carrying a duration.
 */
package ru.pelraro.filemanager.thumbsource;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

public interface Thumbnail {

    long getId();

    @Nullable
    Point getSourceDimensions();

    Uri getSource();

    int getOrientation();

    String getBucketName();

    long getBucketId();

    long getModifiedTime();

    @Nullable
    PlaybackData getPlaybackData();

    public interface PlaybackData {
        long getDuration();
    }
}
