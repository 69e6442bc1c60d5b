/*
 * Two PathQuery implementations that find the stored mini thumbnail file for an image id or a
 * video id in MediaStore's thumbnail tables. Each binds the id as a selection argument, asks only
 * for the DATA column and returns the resolver's cursor unsorted. The caller owns that cursor and
 * has to close it.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

public class ThumbnailQueries {

    public static class ImageThumbnailPathQuery implements PathQuery {

        private static final String[] PATH_PROJECTION = {MediaStore.Images.Thumbnails.DATA};
        /**
         * Matches rows that are MINI_KIND thumbnails of the given image id; the "?" is filled from
         * the id passed to query.
         */
        private static final String PATH_SELECTION = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND + " AND " + MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";

        private final ContentResolver contentResolver;

        public ImageThumbnailPathQuery(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public Cursor query(long id) {
            // Returns whatever the resolver returns, which can be null when the provider cannot be
            // reached.
            return contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, PATH_PROJECTION, PATH_SELECTION, new String[]{String.valueOf(id)}, null);
        }
    }

    public static class VideoThumbnailPathQuery implements PathQuery {

        private static final String[] PATH_PROJECTION = {MediaStore.Video.Thumbnails.DATA};
        /**
         * Uses the Images KIND constant; the kind column has the same name in the video thumbnail
         * table.
         */
        private static final String PATH_SELECTION = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND + " AND " + MediaStore.Video.Thumbnails.VIDEO_ID + " = ?";

        private final ContentResolver contentResolver;

        public VideoThumbnailPathQuery(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public Cursor query(long id) {
            return contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, PATH_PROJECTION, PATH_SELECTION, new String[]{String.valueOf(id)}, null);
        }
    }

}
