/*
 * Asks MediaStore in the background to produce mini thumbnails for images, so later BitmapLoader
 * calls can find a cached thumbnail file. One worker thread serves a queue of at most 30 requests.
 * Further requests are silently dropped while the queue is full, and the thread ends after 30 idle
 * seconds.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.Context;
import android.provider.MediaStore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.loaders.AsyncExecutor;

class SystemThumbnailGenerator extends ThreadPoolExecutor {

    SystemThumbnailGenerator() {
        super(1, 1,
                30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(30), new AsyncExecutor.PriorityThreadFactory(15), new ThreadPoolExecutor.DiscardPolicy());
        allowCoreThreadTimeOut(true);
    }

    void generateSystemThumbnail(Context context, Thumbnail thumbnail) {
        execute(new GenerateThumbnail(context, thumbnail));
    }

    private static class GenerateThumbnail implements Runnable {

        private Thumbnail mThumbnail;
        private Context mContext;

        GenerateThumbnail(Context context, Thumbnail thumbnail) {
            mThumbnail = thumbnail;
            mContext = context;
        }

        /**
         * Only images are handled. The returned bitmap is discarded; the call is used only for
         * MediaStore creating the thumbnail.
         */
        @Override
        public void run() {
            if (mThumbnail.getPlaybackData() == null) {
                MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), mThumbnail.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        }
    }
}
