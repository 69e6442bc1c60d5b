/*
 * Loads the thumbnail list from a ThumbnailSource on a background thread, filtered by a bucket
 * when one is given. It keeps the last result so a restarted loader can deliver it at once. It
 * also watches the external images MediaStore URI: a change marks the content changed, which
 * brings a new load while or once the loader is started. Reset drops the cached list and
 * unregisters the observer.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;

public class ThumbnailListLoader extends AsyncTaskLoader<List<Thumbnail>> {

    @Nullable
    private List<Thumbnail> mLoadedThumbnails;
    @Nullable
    private ContentObserver mContentObserver;
    @NonNull
    private final ThumbnailSource mSource;
    @Nullable
    private ThumbnailSource.BucketFilter mSelection;

    public ThumbnailListLoader(Context context, @NonNull ThumbnailSource source, @Nullable ThumbnailSource.BucketFilter selection) {
        super(context);
        mSource = source;
        mSelection = selection;
    }


    /**
     * Cancels any running load first, then releases the cached list and the observer, so a reset
     * loader holds nothing.
     */
    @Override
    protected void onReset() {
        onStopLoading();
        mLoadedThumbnails = null;
        if (mContentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Results arriving after reset are dropped. While stopped, the data is only cached and reaches
     * the client on the next onStartLoading.
     */
    @Override
    public void deliverResult(List<Thumbnail> data) {
        if (isReset()) {
            return;
        }
        mLoadedThumbnails = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public List<Thumbnail> loadInBackground() {
        return mSelection == null ? mSource.getThumbnails() : mSource.getThumbnails(mSelection);
    }

    /**
     * Reloads when content changed while stopped or when nothing has been loaded yet; otherwise
     * only the cached list is redelivered. The observer is registered once and kept until reset.
     */
    @Override
    protected void onStartLoading() {
        if (mLoadedThumbnails != null) {
            deliverResult(mLoadedThumbnails);
        }
        if (mContentObserver == null) {
            mContentObserver = new ContentChangeObserver();
            getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mContentObserver);
        }

        if (takeContentChanged() || mLoadedThumbnails == null) {
            forceLoad();
        }

    }


    private class ContentChangeObserver extends ContentObserver {


        /**
         * The Handler ties onChange delivery to the looper of the thread that creates the
         * observer, which is the thread calling onStartLoading.
         */
        private ContentChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }
}
