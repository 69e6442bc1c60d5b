/*
 * Contract for listing media thumbnails, optionally capped by a count and restricted to a set of
 * buckets named by a BucketFilter. In the content provider implementation a limit of 0 means no
 * cap and a null filter means all buckets.
 */
package ru.pelraro.filemanager.thumbsource;

import android.support.annotation.NonNull;

import java.util.List;

public interface ThumbnailSource {

    @NonNull
    List<Thumbnail> getThumbnails();

    @NonNull
    List<Thumbnail> getThumbnails(int limit);

    @NonNull
    List<Thumbnail> getThumbnails(BucketFilter bucketFilter);

    @NonNull
    List<Thumbnail> getThumbnails(int limit, BucketFilter bucketFilter);

    public static interface BucketFilter {

        public Long[] forBucketIds();
    }
}
