/*
 * Loads thumbnails into views asynchronously, keeping at most one pending request per view. The
 * view's tag holds the task currently loading for it. A new request for another thumbnail cancels
 * that task, a request for the same thumbnail id is ignored, and a memory-cache hit is delivered
 * at once. Pool threads run each ThumbnailLoadTask through the shared BitmapLoader and post the
 * result to the main looper. There it reaches the callback only if the view still carries that
 * same task.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.filemanager.BitmapMemoryCache;
import ru.pelraro.filemanager.camera.OrientedBitmap;
import ru.pelraro.filemanager.thumbsource.BitmapLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AsyncThumbnailLoader")
public class AsyncThumbnailLoader {

    private static final Log LOG = Log.getLog(AsyncThumbnailLoader.class);
    private final AsyncExecutor mExecutor;
    private BitmapLoader mBitmapLoader;
    private static AsyncThumbnailLoader sInstance;

    @MainThread
    public static AsyncThumbnailLoader from(Context context) {
        if (sInstance == null) {
            sInstance = new AsyncThumbnailLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    private AsyncThumbnailLoader(Context context) {
        mExecutor = new AsyncExecutor();
        mBitmapLoader = new BitmapLoader(context);
    }

    @MainThread
    public void setCache(BitmapMemoryCache cache) {
        mBitmapLoader.setCache(cache);
    }


    /**
     * The task is queued before setTag, yet its completion can't be handled first: it is posted to
     * the main looper, which this method is occupying. On a cache hit the tag is cleared, so a
     * later request is not treated as already loading.
     */
    @MainThread
    public <Target extends View> void loadThumbnail(Thumbnail thumbnail, Target view, int width, int height, ThumbnailCallback<Target> callback, long maxDecodeSize) {
        boolean startLoading = cancelPrevious(thumbnail, view);
        if (startLoading) {
            LOG.d("cancel for" + thumbnail.getId());
            BitmapDrawable res = mBitmapLoader.peekBitmap(thumbnail);
            if (res == null) {
                ThumbnailLoadTask task = new ThumbnailLoadTask<>(view, mBitmapLoader, thumbnail, width, height, callback, maxDecodeSize);
                mExecutor.startLoading(task);
                view.setTag(task);
            } else {
                callback.onThumbnailLoadFinish(res, thumbnail, view);
                view.setTag(null);
            }
        }
    }

    /**
     * Returns false only when the view's current task is for the same thumbnail id, so repeated
     * binds don't restart the load. Otherwise a previous task is pulled from the queue if still
     * waiting, and cancelled in case it is already running. True tells the caller to start a new
     * load.
     */
    private boolean cancelPrevious(Thumbnail thumbnail, View view) {
        Object tag = view.getTag();
        if (tag instanceof ThumbnailLoadTask) {
            ThumbnailLoadTask task = (ThumbnailLoadTask) tag;
            if (task != null) {
                if (task.mThumbnail.getId() == thumbnail.getId()) {
                    return false;
                }

                LOG.d("cancelled task " + task.getId());
                mExecutor.stopLoading(task);
                task.cancel();
            }
        }
        return true;
    }


    public interface ThumbnailCallback<Target> {
        void onThumbnailLoadFinish(@Nullable BitmapDrawable drawable, Thumbnail thumbnail, Target view);
    }

    private static class ThumbnailLoadTask<T extends View> implements AsyncExecutor.PriorityTask {
        private static final int MSG_COMPLETE = 1;
        private static final AtomicInteger sRequestCounter = new AtomicInteger();
        private static final Handler sMainHandler = new Handler(Looper.getMainLooper(), new MessageHandler());
        /**
         * Each task draws a larger number than every earlier one. With compareTo, smaller numbers
         * sort first, so the oldest waiting request runs first.
         */
        private final int mPriority = sRequestCounter.getAndAdd(1);
        /**
         * Held weakly so queued tasks don't keep detached views alive.
         */
        private final WeakReference<T> mTargetView;
        private final Thumbnail mThumbnail;
        private final int mReqWidth;
        private final int mReqHeight;
        private final BitmapLoader mBitmapLoader;
        private final ThumbnailCallback<T> mCallback;
        private final long mMaxSize;
        private Bitmap mResult;
        private volatile boolean mIsCancelled;

        public ThumbnailLoadTask(T target, BitmapLoader bitmapLoader, Thumbnail thumbnail, int reqWidth, int reqHeight, ThumbnailCallback<T> callback, long maxSize) {
            mTargetView = new WeakReference<>(target);
            mThumbnail = thumbnail;
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
            mBitmapLoader = bitmapLoader;
            mCallback = callback;
            mMaxSize = maxSize;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        /**
         * Clearing the reference also stops a result whose message is already queued, because
         * onBitmapLoaded then finds no view.
         */
        @Override
        public void cancel() {
            mTargetView.clear();
            mIsCancelled = true;
        }

        @Override
        public Long getId() {
            return mThumbnail.getId();
        }

        /**
         * Example: a task with priority 5 against one with 9 yields -4, so the priority-5 task is
         * taken first.
         */
        @Override
        public int compareTo(AsyncExecutor.PriorityTask another) {
            return getPriority() - another.getPriority();
        }

        @Override
        public String toString() {
            return "ThumbnailLoadTask{" +
                    "mThumbnail=" + mThumbnail.getId() +
                    '}';
        }

        /**
         * Runs on a pool thread. The cancel flag is checked before the load to skip work, and
         * again after it to avoid posting an unwanted result. mResult is read on the main thread
         * when the message arrives.
         */
        @Override
        public void run() {
            if (mIsCancelled) {
                return;
            }
            mResult = mBitmapLoader.loadBitmap(mThumbnail, mReqWidth, mReqHeight, mMaxSize);
            if (!mIsCancelled) {
                sMainHandler.obtainMessage(MSG_COMPLETE, this).sendToTarget();
            }
        }

        /**
         * The tag check drops results for a view that has since been bound to another task.
         */
        @MainThread
        private void onBitmapLoaded(@Nullable Bitmap bitmap) {
            View view = mTargetView.get();
            if (view != null) {
                final ThumbnailLoadTask task = (ThumbnailLoadTask) view.getTag();
                LOG.d("task is " + task);
                if (task != null && task == this) {
                    view.setTag(null);
                    ((ThumbnailCallback) mCallback).onThumbnailLoadFinish(new OrientedBitmap(view.getResources(), bitmap, mThumbnail.getOrientation()), mThumbnail, view);
                }
            }
        }

        /**
         * One handler on the main looper serves all tasks, and the task itself travels as the
         * message object. Returning true marks the message handled.
         */
        private static class MessageHandler implements Handler.Callback {
            @Override
            public boolean handleMessage(Message msg) {
                final ThumbnailLoadTask loadTask = (ThumbnailLoadTask) msg.obj;
                switch (msg.what) {
                    case MSG_COMPLETE:
                        loadTask.onBitmapLoaded(loadTask.mResult);
                        break;
                }
                return true;
            }
        }
    }
}
