/*
 * Builds and shows a grid of media folders from the image and video cursors, each folder card
 * showing up to four of its newest items. When both cursors are ready, reloadFolders scans them
 * into an all-media folder, a camera folder and one folder per bucket name, splitting each
 * folder's items into selected and unselected newest-first arrays. FoldersAdapter binds those
 * folders to card layouts chosen by thumbnail count and registers each thumbnail view in
 * viewsByBucket under its image id. Scrolling and resume start a ThumbnailLoadTask for the visible
 * folders, which loads thumbnails off the UI thread, caches them in the shared loader and pushes
 * each one to the registered views through updateThumb.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.gallery.R;
import ru.pelraro.filemanager.models.ImageProgress;
import ru.pelraro.filemanager.models.MediaCursor;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.filemanager.thumbnails.ThumbnailFactory;
import ru.pelraro.filemanager.thumbnails.ThumbnailImage;
import ru.pelraro.filemanager.thumbnails.ThumbnailResult;
import ru.pelraro.filemanager.thumbnails.ViewSetMultimap;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.scroll.listener.NotifyingScrollListener;
import ru.pelraro.uikit.scroll.tracker.ScrollNotifier;
import ru.pelraro.uikit.scroll.tracker.ScrollObserver;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "GalleryBrowserFoldersFragment")
public class GalleryFoldersFragment extends GalleryBaseFragment2 {

    private static final Log log = Log.getLog(GalleryFoldersFragment.class);

    private FoldersAdapter adapter;
    private FolderSelectListener<MediaFolderData> listener;
    private BaseBrowser.ScrollTracker scrollTracker;
    private SelectionChecker<MediaObjectInfo> selectionChecker;
    /**
     * The layout resources and the column count are filled from the theme by readStyleAttributes
     * during onAttach, before onCreateView inflates itemLayout and the holders inflate the
     * per-count card layouts.
     */
    private int itemLayout;
    private int oneThumbLayout;
    private int twoThumbLayout;
    private int threeThumbLayout;
    private int fourThumbLayout;

    /**
     * At least 1 and 4 by default; caps how many newest items insertTopImage keeps per folder and
     * so which card layout getSlotCount picks.
     */
    private int columnCount;

    // For delayed image loading
    private ThumbnailLoadTask loadTask;
    /**
     * Taken from the activity in onAttach; bindSlot and the background task both read its cache,
     * and only the task writes to it.
     */
    private ThumbnailLoader imageLoader;

    //Current position in imageList. If != -1 loadThumbs pending
    private int pendingStart = -1;
    /**
     * Holds the item count passed to reloadThumbs rather than a position; with pendingStart it
     * records the last requested range, used to skip a repeated request. Both are reset to -1 in
     * onResume and reloadFolders so the next request is not dropped as a repeat.
     */
    private int pendingEnd = -1;
    private GridLayoutManager layoutManager;

    public ViewSetMultimap<Long, CropCenterAndRotateImageView> getViewsByBucket() {
        return viewsByBucket;
    }

    /**
     * Maps an image id to each thumbnail view currently bound to that image, filled by
     * loadSlotViews, pruned by recycleHolder and emptied in onDestroyView; updateThumb uses it to
     * find where a finished thumbnail goes. A set per key is needed because one image can appear
     * in several cards at once, such as its own folder and the all-media folder.
     */
    private ViewSetMultimap<Long, CropCenterAndRotateImageView> viewsByBucket = new ViewSetMultimap<Long, CropCenterAndRotateImageView>();


    /**
     * Stores the gallery params in the fragment arguments through createArguments, so onCreateView
     * can read them back from there.
     */
    public static GalleryFoldersFragment newInstance(GalleryBaseFragment.GalleryParams galleryParams) {
        GalleryFoldersFragment fragment = new GalleryFoldersFragment();
        Bundle args = createArguments(galleryParams);
        fragment.setArguments(args);
        return fragment;
    }

    public void setImageLoader(final ThumbnailLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Shows the cached thumbnail for info in the slot, or clears the slot to the empty background
     * when the cache has none, leaving the real image to arrive later through updateThumb. It
     * returns early when the slot already holds this image id, so rebinding an unchanged card
     * keeps its current bitmap; recycleHolder resets the id to 0 so a recycled slot is drawn again
     * on its next bind.
     */
    private void bindSlot(final ImageInfo info, final ThumbnailSlot slot) {

        ThumbnailImage prevThumb = null;
        if (info != null) {
            if (slot.imageId == info.imageId) {
                return;
            }
            prevThumb = (ThumbnailImage) imageLoader.getFromCache(info.imageId);
            slot.imageId = info.imageId;
        }

        if (prevThumb != null) {
            applyImage(info, slot.view, prevThumb);
        } else {
            slot.view.setBackgroundResource(R.color.empty_thumbnail_background);
            slot.view.setImageDrawable(null);
        }

    }

    /**
     * Uses the thumbnail bitmap when there is one, turned by its stored orientation; otherwise
     * falls back to a centred placeholder, with the video background and placeholder for a video
     * and the image ones for anything else.
     */
    private void applyImage(final ImageInfo info, final CropCenterAndRotateImageView cv, final ThumbnailImage prevThumb) {
        final Bitmap imageBitmap = prevThumb != null ? prevThumb.getBitmap() : null;
        if (imageBitmap != null) {
            cv.setImageBitmap(imageBitmap);
            cv.setImageOrientation(prevThumb.getOrientation());
            cv.setBackgroundResource(getImageBackground());
        } else {
            cv.setScaleType(ImageView.ScaleType.CENTER);
            if (info.isVideo) {
                cv.setBackgroundResource(getVideoBackground());
                cv.setImageDrawable(videoPlaceholder);
            } else {
                cv.setBackgroundResource(getImageBackground());
                cv.setImageDrawable(imagePlaceholder);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // onAttach has already read itemLayout, so the fragment layout can be inflated here.
        params = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        View view = inflater.inflate(itemLayout, container, false);
        setRecyclerView((RecyclerView) view.findViewById(R.id.folders_recycler_view));
        adapter = new FoldersAdapter(getActivity());
        layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The scroll tracker shares the layout manager and adapter; onResume registers it with the
        // activity's scroll notifier and onPause removes it.
        scrollTracker = new BaseBrowser.ScrollTracker(layoutManager, adapter);
        getRecyclerView().setLayoutManager(layoutManager);
        configureRecyclerView(getRecyclerView(), layoutManager, adapter);
        getRecyclerView().setAdapter(adapter);
        final ScrollNotifier tracker = ((BaseBrowser) getActivity()).getScrollNotifier();
        // Each scroll recomputes the visible range; reloadThumbs drops the call when the range is
        // the same as the last one requested.
        NotifyingScrollListener scrollListener = new NotifyingScrollListener(getActivity(), tracker) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateVisibleThumbs();
            }
        };
        getRecyclerView().setOnScrollListener(scrollListener);
        return view;
    }

    /**
     * Turns the visible positions into a start and a count one less than the number of visible
     * items, which getFolderSublist makes up by adding 1. For example, first 2 and last 5 give
     * reloadThumbs(2, 3) and a sublist of positions 2 to 5. Nothing happens while no item is
     * visible.
     */
    private void updateVisibleThumbs() {

        int positionStart = layoutManager.findFirstVisibleItemPosition();
        int itemCount = layoutManager.findLastVisibleItemPosition();
        if (positionStart == RecyclerView.NO_POSITION || itemCount == RecyclerView.NO_POSITION) {
            return;
        }
        itemCount = itemCount - positionStart;
        reloadThumbs(positionStart, itemCount);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are gone, so their registrations are dropped too; otherwise updateThumb could
        // still find and update the old views.
        viewsByBucket.clear();
    }

    @Override
    protected int getItemSpacing() {
        return this.getResources().getDimensionPixelSize(R.dimen.folder_item_spacing);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The activity serves as thumbnail source, folder-click listener and selection checker, so
        // any other host is rejected before the casts below.
        if (!(activity instanceof GalleryActivity))
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        setImageLoader(((GalleryActivity) activity).getThumbnailLoader());
        listener = (GalleryActivity) activity;
        selectionChecker = (GalleryActivity) activity;
        // Read here rather than in onCreateView because onCreateView already needs itemLayout.
        readStyleAttributes();
    }

    private ScrollObserver getScrollTracker() {
        return scrollTracker;
    }

    private void readStyleAttributes() {
        TypedArray array = null;
        try {
            // Attributes missing from the theme fall back to the built-in layouts and a column
            // count of 4; a configured count below 1 is raised to 1, so getSlotCount and
            // insertTopImage always have at least one slot.
            array = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.GalleryFolders, 0, 0);
            itemLayout = array.getResourceId(R.styleable.GalleryFolders_fragmentLayout, R.layout.gallery_folders);
            oneThumbLayout = array.getResourceId(R.styleable.GalleryFolders_oneThumbItemLayout, R.layout.folder_item_one_thumb);
            twoThumbLayout = array.getResourceId(R.styleable.GalleryFolders_twoThumbItemLayout, R.layout.folder_item_two_thumbs);
            threeThumbLayout = array.getResourceId(R.styleable.GalleryFolders_threeThumbItemLayout, R.layout.folder_item_three_thumbs);
            fourThumbLayout = array.getResourceId(R.styleable.GalleryFolders_fourThumbItemLayout, R.layout.folder_item_four_thumbs);
            columnCount = Math.max(1, array.getInteger(R.styleable.GalleryFolders_maxThumbCount, 4));
        } finally {
            // The TypedArray is recycled even when a lookup throws.
            if (array != null)
                array.recycle();
        }
    }

    @Override
    public void onSetup() {
    }

    @Override
    protected String getSelectionClause() {
        return null;
    }

    @Override
    protected String getSortOrder() {
        return MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
    }

    /**
     * Both cursor callbacks rebuild the folder list; reloadFolders returns at once unless the
     * image and the video cursor are both ready.
     */
    @Override
    protected void onCursorLoaded(Cursor data) {
        handleLoadedCursor(data);
        reloadFolders();
    }

    @Override
    protected void onCursorReset(Cursor data) {
        handleResetCursor(data);
        reloadFolders();
    }

    @Override
    public void showContent() {
        showContentViews();
    }

    @Override
    public void hideContent() {
        hideContentViews();
    }


    /**
     * addCursorRow never adds bucket ids to the all-media folder, and its query string is null,
     * the same result the base method gives for an empty bucket set.
     */
    public static MediaFolderData createAllFolder(Context context) {
        final MediaFolderData allFolder = new MediaFolderData(context.getString(R.string.all_media_folder)) {
            private static final long serialVersionUID = -8969385310609140045L;

            @Override
            public String getContentQueryString() {
                return null;
            }

        };
        return allFolder;
    }

    /**
     * Rebuilds the whole folder list on each call: rows go into the camera folder or a per-name
     * bucket folder, and every row also counts toward the all-media folder. The list shows the
     * all-media folder first, then the camera folder, then bucket folders in the TreeMap's order
     * of lowercased names. When nothing is listed, a dialog is shown whose OK button finishes the
     * activity.
     */
    private void reloadFolders() {
        if (!isCursorReady(getImageCursor()) || !isCursorReady(getVideoCursor()))
            return;
        // Keyed by lowercased bucket name, so buckets whose names differ only in case merge into
        // one folder holding several bucket ids, and folders come out sorted by that key.
        Map<String, MediaFolderData> bucketsMap = new TreeMap<String, MediaFolderData>();
        final MediaFolderData cameraFolder = new MediaFolderData(getString(R.string.camera_folder));
        cameraFolder.isCameraFolder = true;

        final MediaFolderData allFolder = createAllFolder(getContext());

        //show folders only from mediaParams
        if (params == null || params.isShowVideo())
            scanCursor(getVideoCursor(), bucketsMap, allFolder, cameraFolder, true);
        // Images are scanned after videos, and insertTopImage puts an equal date after the
        // existing entry, so a video keeps its place ahead of an image with the same date. A null
        // params shows both kinds.
        if (params == null || params.isShowImages())
            scanCursor(getImageCursor(), bucketsMap, allFolder, cameraFolder, false);

        final List<MediaFolderData> list = new ArrayList<>();
        // The all-media folder is listed only when at least one row was counted, and the camera
        // folder only when a camera row added a bucket id.
        if (allFolder.totalCount > 0)
            list.add(allFolder);
        if (cameraFolder.bucketIds != null && cameraFolder.bucketIds.size() > 0)
            list.add(cameraFolder);

        final Iterator<Map.Entry<String, MediaFolderData>> iterator = bucketsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, MediaFolderData> entry = iterator.next();
            if (entry.getValue().bucketIds.isEmpty())
                iterator.remove();
        }
        list.addAll(bucketsMap.values());
        onFoldersReady();
        //show alert if there is no folders
        if (list.size() > 0) {
            // The last requested range is cleared before it is requested again, so reloadThumbs
            // does not drop it as a repeat and thumbnails load for the new folder list. With no
            // earlier request the range is (-1, -1) and reloadThumbs returns at once.
            adapter.setFolders(list);
            //reload thumbs with old pending start and end
            int oldStart = pendingStart;
            pendingStart = -1;
            int oldEnd = pendingEnd;
            pendingEnd = -1;
            reloadThumbs(oldStart, oldEnd);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.no_media_title);
            builder.setMessage(R.string.no_media_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    getActivity().finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Visits each row from the first, skipping rows the cursor reports as invalid; an empty cursor
     * adds nothing.
     */
    private void scanCursor(final MediaCursor cursor, final Map<String, MediaFolderData> bucketsMap, final MediaFolderData allFolder, final MediaFolderData cameraFolder, final boolean video) {
        if (cursor.moveToFirst()) {
            do {
                if (cursor.isRowValid()) {
                    addCursorRow(cursor, bucketsMap, allFolder, cameraFolder, video);
                }
            } while (cursor.moveToNext());
        }

    }

    /**
     * folderData arrives as the camera folder and is swapped for the matching bucket folder for
     * any row outside the camera bucket, so all camera buckets pool their ids and items into one
     * folder. Each row raises the total of its folder and of the all-media folder, and its item
     * goes into the selected or unselected newest-first array of both. For example, a bucket with
     * five rows, two of them selected, ends with totalCount 5 and selectedCount 2.
     */
    private void addCursorRow(final MediaCursor cursor, final Map<String, MediaFolderData> bucketsMap, final MediaFolderData allFolder, MediaFolderData folderData, final boolean video) {
        long bucketId = cursor.getBucketId();
        long id = cursor.getId();
        long datetaken = cursor.getDateTaken();
        String bucket = cursor.getBucketName();

        // rows outside the camera bucket are grouped by bucket name, camera rows go to the camera folder
        if (!cursor.isCameraBucket()) {
            // Lookup and insert both use the lowercased name, so the first row's spelling becomes
            // the folder's display name.
            folderData = bucketsMap.get(bucket.toLowerCase());
            if (folderData == null) {
                folderData = new MediaFolderData(bucketId, bucket);
                bucketsMap.put(folderData.name.toLowerCase(), folderData);
            }
        }

        // A set, so a bucket id seen on many rows is stored once.
        folderData.bucketIds.add(bucketId);
        folderData.totalCount++;
        allFolder.totalCount++;

        // The checker is asked with a MediaObjectInfo carrying only the row id.
        boolean added = selectionChecker.isSelected(new MediaObjectInfo(id, null, 0L, false));

        if (added) {
            folderData.selectedCount++;
            insertTopImage(folderData.mSelectedImages, id, datetaken, video);
            allFolder.selectedCount++;
            insertTopImage(allFolder.mSelectedImages, id, datetaken, video);
        } else {
            insertTopImage(folderData.mImages, id, datetaken, video);
            insertTopImage(allFolder.mImages, id, datetaken, video);
        }

    }

    /**
     * Keeps the array ordered newest first by date taken, looking only at the first min(length,
     * columnCount) entries. A newer item is inserted at the first older entry and the rest of that
     * window shift right, dropping its last one. For example, with [50, 30, null, null] and a new date of 40,
     * the result is [50, 40, 30, null]. An item not newer than any entry in a full window is
     * dropped. An equal date goes after the existing entry.
     */
    private void insertTopImage(ImageInfo[] images, long id, long datetaken, boolean video) {
        ImageInfo imageInfo = new ImageInfo(video, id, datetaken);

        // The window is min(length, columnCount), so with columnCount 2 only the first two entries
        // are ever filled and the rest stay null.
        for (int i = 0; i < Math.min(images.length, columnCount); i++) {
            if (images[i] == null) {
                images[i] = imageInfo;
                break;
            } else if (images[i].takedTime < datetaken) {
                // Moves window - 1 - i entries one place right, which drops the window's last
                // entry; with window 4 and i 1, entries 1 and 2 move to 2 and 3.
                System.arraycopy(images, i, images, i + 1, Math.min(images.length, columnCount) - 1 - i);
                images[i] = imageInfo;
                break;
            }
        }
    }

    /**
     * Clears the last requested range so the updateVisibleThumbs call at the end requests the
     * visible range again even if it matches the one before the pause. It also registers the
     * scroll tracker that onPause removes and tells the activity that no folder is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            updateActionBar();
            ((GalleryActivity) getActivity()).setFolderOpened(false);
        }
        pendingStart = -1;
        pendingEnd = -1;
        final ScrollNotifier tracker = ((BaseBrowser) getActivity()).getScrollNotifier();
        tracker.addListener(this.getScrollTracker());
        updateVisibleThumbs();
    }

    protected void updateActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_as_up);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.folders_title);
    }

    @Override
    protected void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
        ((BaseBrowser) getActivity()).getScrollNotifier().removeListener(this.getScrollTracker());
    }

    @Override
    public void onDetach() {
        // cancel(false) does not interrupt the task; doInBackground stops at its next isCancelled
        // check. The reference is dropped here because a cancelled task does not reach
        // onPostExecute and so never calls clearLoadTask.
        if (loadTask != null) {
            loadTask.cancel(false);
            log.d("onDetach() cancel task");
            loadTask = null;
        }
        super.onDetach();
    }

    /**
     * Starts a thumbnail load for nImages + 1 folders from start, unless this same range was the
     * last one requested. A new range cancels the running task first, so loadTask always refers to
     * the task for the latest range. A negative count, such as the (-1, -1) reset value, does
     * nothing, and no task starts while the adapter has no folders.
     */
    private void reloadThumbs(final int start, final int nImages) {
        if (nImages < 0)
            return;
        log.d("reloadThumbs start");
        if (start == pendingStart && nImages == pendingEnd) {
            log.d("reloadThumbs start old request. Stop.");
        } else {
            pendingStart = start;
            pendingEnd = nImages;
            if (loadTask != null) {
                loadTask.cancel(false);
                log.d("cancel previous task");
                loadTask = null;
            }
            log.d("reloadThumbs start download local thumbs");
            List<MediaFolderData> imageList = adapter.getFolderSublist(start, nImages);
            if (imageList == null) {
                log.d("reloadThumbs: sublist is empty!");
            } else {
                loadTask = newLoadTask(imageList);
                loadTask.execute();
            }
        }
    }

    @NonNull
    private ThumbnailLoadTask newLoadTask(final List<MediaFolderData> imageList) {
        // The task gets the loader, resolver and resources directly, so its background work needs
        // no fragment access; it keeps the fragment only weakly for posting results.
        return new ThumbnailLoadTask(this, imageList, getActivity().getContentResolver(), imageLoader, getResources());
    }


    @LogConfig(logLevel = Level.V, logTag = "ReloadThumbsTask")
    private static class ThumbnailLoadTask extends AsyncTask<Object, ImageProgress, Void> {
        private static final Log LOG = Log.getLog(ThumbnailLoadTask.class);

        final List<MediaFolderData> folders;
        final ContentResolver resolver;
        final ThumbnailLoader imageLoader;
        final Resources resources;
        private final int thumbSize;


        private final WeakReference<GalleryFoldersFragment> fragmentRef;

        public ThumbnailLoadTask(GalleryFoldersFragment fragment, final List<MediaFolderData> folders, final ContentResolver resolver, ThumbnailLoader imageLoader, Resources resources) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.folders = folders;
            this.resolver = resolver;
            this.imageLoader = imageLoader;
            this.resources = resources;
            // Read on the creating thread, so doInBackground does not call into the fragment.
            thumbSize = fragment.getThumbSize();
        }

        @Override
        protected Void doInBackground(final Object... params) {
            // Computed once from the folder count and passed to every uncached load.
            long cacheLimit = GalleryBaseFragment2.getCacheLimit(imageLoader, folders.size());
            for (MediaFolderData folder : folders) {
                if (isCancelled()) {
                    break;
                }
                // Loads the same array bindHolder shows: the selected items when the folder has
                // any, else the unselected ones. Null entries after the folder's last item are
                // skipped.
                ImageInfo[] infos = (folder.mSelectedImages[0] != null) ? folder.mSelectedImages : folder.mImages;
                for (ImageInfo imageInfo : infos) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (imageInfo == null) {
                        continue;
                    }
                    // A cached bitmap is still wrapped and published so every registered view
                    // receives it, with its orientation read again from the resolver.
                    BitmapDrawable bitmapDrawable = imageLoader.getFromCache(imageInfo.imageId);
                    if (bitmapDrawable != null) {
                        ThumbnailImage thumbnailImage = new ThumbnailImage(resources, bitmapDrawable.getBitmap(), ThumbnailFactory.getOrientation(resolver, imageInfo.imageId));
                        publishProgress(new ImageProgress(imageInfo, thumbnailImage));
                    } else {
                        // On a cache miss the loader's small thumbnail is tried first; only when
                        // there is none is a thumbSize by thumbSize thumbnail loaded through
                        // ThumbnailFactory.
                        final Bitmap smallThumb = imageLoader.getSmallThumbnail(imageInfo.imageId);
                        ThumbnailResult thumbResult = smallThumb != null ? new ThumbnailResult(smallThumb, ThumbnailFactory.getOrientation(resolver, imageInfo.imageId)) :
                                ThumbnailFactory.loadThumbnail(resolver, imageInfo.imageId, imageInfo.isVideo, thumbSize, thumbSize, cacheLimit);
                        // The load can be slow, so cancellation is checked again before the result
                        // is cached and published.
                        if (isCancelled()) {
                            return null;
                        }
                        ThumbnailImage thumbnailImage = new ThumbnailImage(resources, thumbResult.getBitmap(), thumbResult.getOrientation());
                        imageLoader.putToCache(imageInfo.imageId, thumbnailImage);
                        publishProgress(new ImageProgress(imageInfo, thumbnailImage));
                    }

                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final ImageProgress... values) {
            publishThumb(values);
        }

        @Override
        protected void onPostExecute(final Void result) {
            clearTask(result);
        }

        /**
         * Each publishProgress call carries one item, so only values[0] is used; nothing happens
         * once the fragment is gone.
         */
        protected void publishThumb(final ImageProgress... values) {
            GalleryFoldersFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.updateThumb(values[0]);
            }
        }


        /**
         * Reached only when the task finishes without being cancelled; it releases the fragment's
         * reference to the task.
         */
        protected void clearTask(final Void result) {
            GalleryFoldersFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.clearLoadTask();
            }
        }


    }


    /**
     * Runs on the UI thread for each loaded thumbnail and draws it into every view registered for
     * its image id. Views recycled since the task started were removed from viewsByBucket, so they
     * are not touched; an image with no registered views is only logged.
     */
    protected void updateThumb(final ImageProgress imageProgress) {

        if (imageProgress.getThumbnail() == null) {
            log.v("onProgressUpdate info is null!");
            return;
        }
        Set<CropCenterAndRotateImageView> views = getViewsByBucket().get(imageProgress.getInfo().imageId);
        if (views != null) {
            log.v("onProgressUpdate views is not null!");

            for (CropCenterAndRotateImageView imageView : views) {
                log.v("onProgressUpdate applyImage");
                applyImage(imageProgress.getInfo(), imageView, imageProgress.getThumbnail());
            }
        } else {
            log.v("onProgressUpdate views is null! progress[0].imageId = " + imageProgress.getInfo().imageId + ", dataSet = " + adapter.folders);
        }
    }

    public void clearLoadTask() {
        loadTask = null;
    }

    @LogConfig(logLevel = Level.V, logTag = "FoldersAdapter")
    protected class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderViewHolder> {

        private final Log log = Log.getLog(FoldersAdapter.class);
        private List<MediaFolderData> folders;
        private final LayoutInflater inflater;
        private final String totalLabel;

        public FoldersAdapter(Context context) {
            super();
            totalLabel = context.getString(R.string.selected_of_total);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Copies the list, so later changes to the caller's list do not reach the adapter.
         */
        public void setFolders(List<MediaFolderData> data) {
            this.folders = new ArrayList<>(data);
            super.notifyDataSetChanged();
            log.d("setData " + Arrays.toString(data.toArray(new MediaFolderData[data.size()])));
        }

        /**
         * Get sublist or null for adjusted start and end
         */
        public List<MediaFolderData> getFolderSublist(int start, int nImages) {
            List<MediaFolderData> sublist = null;
            if (folders != null && folders.size() != 0) {
                // nImages is widened by one so the range ends at start + nImages inclusive, and
                // both ends are clamped to the size: with 3 folders, start 2 and nImages 3 give
                // position 2 only, and a start past the end gives an empty list. The result is a
                // view of the current list, which setFolders replaces rather than changes.
                int startPosition = folders.size();
                int start2 = Math.min(start, startPosition);
                int end = Math.min(startPosition, start + nImages + 1);
                log.d("getDataSublist start=" + start2 + " end=" + end);
                sublist = folders.subList(start2, end);
            }
            return sublist;
        }

        @Override
        public int getItemCount() {
            return folders == null ? 0 : folders.size();
        }

        public MediaFolderData getFolder(int i) {
            return folders == null ? null : folders.get(i);
        }

        @Override
        public FolderViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final FolderViewHolder viewHolder, final int position) {
            bindHolder(viewHolder, position);
        }

        @Override
        public void onViewRecycled(final FolderViewHolder holder) {
            recycleHolder(holder);
        }

        public FolderViewHolder createHolder(ViewGroup parent, int viewType) {
            return new FolderViewHolder(parent, viewType);
        }

        /**
         * Shows the selected items when the folder has any, else the unselected ones. The number
         * of leading non-null entries, 1 to 4, decides how many slots are registered and bound,
         * matching the layout getItemViewType chose. The chosen array always has a first entry,
         * since every listed folder took at least one row and insertTopImage fills entry 0 first.
         */
        public void bindHolder(FolderViewHolder holder, int position) {
            MediaFolderData newData = getFolder(position);
            holder.folder = newData;
            ImageInfo[] infos;
            log.d("onBindViewHolder, start " + holder.folder.name);
            if ((newData.mSelectedImages)[0] != null) {
                infos = newData.mSelectedImages;
            } else {
                infos = newData.mImages;
            }
            if (infos[1] == null) {
                loadSlotViews(infos, holder, 1);
            } else if (infos[2] == null) {
                loadSlotViews(infos, holder, 2);
            } else if (infos[3] == null) {
                loadSlotViews(infos, holder, 3);
            } else {
                loadSlotViews(infos, holder, 4);
            }

            holder.titleView.setText(newData.name);

            // These views exist only in some layouts, so each is skipped when the card lacks it.
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(newData.selectedCount > 0);
            }
            if ((newData.mSelectedImages)[0] != null) {
                loadSlots(newData.mSelectedImages, holder.slots);
            } else {
                loadSlots(newData.mImages, holder.slots);
            }

            // The plain total shows while nothing is selected; once something is, it is replaced
            // by the selected count, the label and the total, for example 2, the label and 5.
            String total = String.valueOf(newData.totalCount);
            if (holder.countView != null) {
                holder.countView.setText(total);
                holder.countView.setVisibility(newData.selectedCount > 0 ? View.GONE : View.VISIBLE);
            }
            if (holder.selectedCountView != null) {
                holder.selectedCountView.setText("" + newData.selectedCount + " " + totalLabel + " " + total);
                holder.selectedCountView.setVisibility(newData.selectedCount > 0 ? View.VISIBLE : View.GONE);
            }
            log.d("onBindViewHolder, finish " + holder.folder.name);
        }

        /**
         * Undoes loadSlotViews and bindSlot for each slot: the view leaves the set for its image
         * id, an emptied set is removed, the drawable is cleared and the id becomes 0, so the next
         * bindSlot draws again instead of returning early.
         */
        public void recycleHolder(final FolderViewHolder holder) {
            super.onViewRecycled(holder);
            MediaFolderData holderData = holder.folder;

            log.d("onViewRecycled, start " + holderData.name + ", toString = " + holderData.toString());
            for (ThumbnailSlot aSlot : holder.slots) {
                if (aSlot != null) {
                    Set<CropCenterAndRotateImageView> views = viewsByBucket.get(aSlot.imageId);
                    if (views != null) {
                        views.remove(aSlot.view);
                        if (views.isEmpty()) {
                            viewsByBucket.remove(aSlot.imageId);
                        }
                    }
                    if (aSlot.view != null) {
                        aSlot.view.setImageDrawable(null);
                    }
                    aSlot.imageId = 0;
                }
            }
            log.d("onViewRecycled, finish " + holderData.name);
        }

        /**
         * Always holds four slots, but a slot's view is null when the inflated layout has no view
         * with that id.
         */
        public class FolderViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener {
            TextView titleView;
            TextView countView;
            TextView selectedCountView;
            CheckableView checkBox;
            MediaFolderData folder;
            ThumbnailSlot[] slots = new ThumbnailSlot[4];


            public FolderViewHolder(ViewGroup parent, int viewType) {
                // viewType comes from getItemViewType, so the inflated layout matches the folder's
                // thumbnail count.
                super(inflater.inflate(getSlotLayout(viewType), parent, false));
                itemView.setOnClickListener(this);
                titleView = (TextView) itemView.findViewById(R.id.folder_name);
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = new ThumbnailSlot();
                }
                slots[0].view = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_thumb_1);
                slots[1].view = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_thumb_2);
                slots[2].view = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_thumb_3);
                slots[3].view = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_thumb_4);
                for (ThumbnailSlot slot : slots) {
                    if (slot.view != null) {
                        slot.view.resetRotation();
                    }
                }

                checkBox = (CheckableView) itemView.findViewById(R.id.folder_check);
                if (checkBox != null)
                    checkBox.setImageDrawable(VectorDrawableCompat.create(GalleryFoldersFragment.this.getResources(), R.drawable.ic_folder_checked, null));
                countView = (TextView) itemView.findViewById(R.id.folder_total_count);
                selectedCountView = (TextView) itemView.findViewById(R.id.folder_selected_count);
            }

            @Override
            public void onClick(final View view) {
                // Reports the folder last bound to this holder.
                listener.onFolderSelected(folder);
            }
        }


        @Override
        public int getItemViewType(final int position) {
            final MediaFolderData folderData = getFolder(position);
            final ImageInfo[] images = folderData.mSelectedImages[0] != null ? folderData.mSelectedImages : folderData.mImages;
            return getSlotCount(images);
        }

        /**
         * Returns one less than the number of leading non-null entries, capped at columnCount - 1.
         * For example [a, b, null, null] with columnCount 4 gives 1, the two-thumbnail layout, and
         * with columnCount 1 every folder gets 0. Since columnCount is at least 1, the result is
         * always 0 to 3.
         */
        private int getSlotCount(final ImageInfo[] images) {
            return images[1] == null ? Math.min(0, columnCount - 1) : images[2] == null ? Math.min(1, columnCount - 1) :
                    images[3] == null ? Math.min(2, columnCount - 1) : Math.min(3, columnCount - 1);
        }

        /**
         * Maps view types 0 to 3 to the one- to four-thumbnail layouts; getSlotCount returns no
         * other value.
         */
        private int getSlotLayout(final int viewType) {
            int layout;
            switch (viewType) {
                case 0:
                    layout = oneThumbLayout;
                    break;
                case 1:
                    layout = twoThumbLayout;
                    break;
                case 2:
                    layout = threeThumbLayout;
                    break;
                case 3:
                    layout = fourThumbLayout;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return layout;
        }

        /**
         * Registers the views of the first slotsLoaded slots under their image ids so updateThumb
         * can reach them.
         */
        private void loadSlotViews(ImageInfo[] infos, final FolderViewHolder holder, final int slotsLoaded) {
            for (int i = 0; i < slotsLoaded; i++) {
                final Long imageId = infos[i].imageId;
                viewsByBucket.put(imageId, holder.slots[i].view);
            }
        }

        /**
         * Binds as many slots as there are leading non-null entries, the same count bindHolder
         * passed to loadSlotViews.
         */
        private void loadSlots(ImageInfo[] infos, ThumbnailSlot[] slots) {
            if (infos[1] == null) {
                bindSlot(infos[0], slots[0]);
            } else if (infos[2] == null) {
                bindSlot(infos[0], slots[0]);
                bindSlot(infos[1], slots[1]);
            } else if (infos[3] == null) {
                bindSlot(infos[0], slots[0]);
                bindSlot(infos[1], slots[1]);
                bindSlot(infos[2], slots[2]);
            } else {
                bindSlot(infos[0], slots[0]);
                bindSlot(infos[1], slots[1]);
                bindSlot(infos[2], slots[2]);
                bindSlot(infos[3], slots[3]);
            }
        }
    }


    /**
     * An imageId of 0 marks a slot with no image bound, as at creation and after recycleHolder.
     */
    private static class ThumbnailSlot {
        public long imageId;
        public CropCenterAndRotateImageView view;
    }


    /**
     * One item shown in a folder card: its media id, whether it is a video, and the date used for
     * newest-first ordering.
     */
    public static class ImageInfo implements Parcelable, Serializable {

        private static final long serialVersionUID = 5737992025739979915L;

        public final boolean isVideo;

        public final long imageId;

        public final long takedTime;

        public ImageInfo(boolean isVideo, long imageId, long takedTime) {
            this.isVideo = isVideo;
            this.imageId = imageId;
            this.takedTime = takedTime;
        }

        /**
         * Reads the fields in the order writeToParcel writes them, with the video flag stored as 1
         * or 0.
         */
        private ImageInfo(Parcel source) {
            isVideo = (source.readInt() == 1) ? true : false;
            imageId = source.readLong();
            takedTime = source.readLong();
        }

        @Override
        public int hashCode() {
            return (int) (imageId ^ takedTime);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof ImageInfo)) {
                return false;
            }
            return imageId == ((ImageInfo) o).imageId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(isVideo ? 1 : 0);
            dest.writeLong(imageId);
            dest.writeLong(takedTime);
        }

        public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
            @Override
            public ImageInfo createFromParcel(Parcel source) {
                return new ImageInfo(source);
            }

            @Override
            public ImageInfo[] newArray(int size) {
                return new ImageInfo[size];
            }

        };

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("ImageInfo{isVideo=");
            builder.append(isVideo);
            builder.append(", imageId=");
            builder.append(imageId);
            builder.append(", takedTime=");
            builder.append(takedTime);
            builder.append("}");
            return builder.toString();
        }
    }

    @LogConfig(logLevel = Level.V, logTag = "MediaFolderData")
    public static class MediaFolderData implements Parcelable, Serializable {
        private static final long serialVersionUID = 1L;
        private static final Log LOG = Log.getLog(MediaFolderData.class);

        public boolean isCameraFolder;

        /**
         * Starts with room for one id; only the camera folder and case-merged names add more.
         */
        public Set<Long> bucketIds = new HashSet<Long>(1);

        public final String name;

        /**
         * Newest first, filled by insertTopImage up to columnCount entries; the trailing entries
         * stay null.
         */
        public ImageInfo[] mImages = new ImageInfo[4];

        public ImageInfo[] mSelectedImages = new ImageInfo[4];

        public int selectedCount;

        /**
         * Counts selected and unselected rows alike; for the all-media folder it is every scanned
         * row.
         */
        public int totalCount;

        public MediaFolderData(String name) {
            this.name = name;
        }

        public MediaFolderData(long bucketId, String name) {
            this.bucketIds.add(bucketId);
            this.name = name;
        }

        /**
         * Builds a MediaStore filter matching any of the folder's buckets: bucket ids 7 and 9 give
         * "bucket_id IN (7,9)", in the set's iteration order, with setLength cutting the trailing
         * comma. Returns null when the set is empty.
         */
        public String getContentQueryString() {
            if (bucketIds.isEmpty()) {
                return null;
            }
            final StringBuilder builder = new StringBuilder();
            builder.append(MediaStore.Images.ImageColumns.BUCKET_ID).append(" IN (");
            for (Long id : bucketIds) {
                builder.append(id).append(",");
            }
            builder.setLength(builder.length() - 1);
            builder.append(")");
            return builder.toString();
        }

        /**
         * Reads in writeToParcel's order. readTypedArray fills the pre-made four-entry arrays and
         * needs the written arrays to have that same length; null entries come back as null.
         */
        private MediaFolderData(Parcel source) {
            isCameraFolder = source.readInt() == 1;
            List<Long> list = new ArrayList<Long>();
            source.readList(list, null);
            this.bucketIds = new HashSet<Long>(list);
            this.name = source.readString();
            source.readTypedArray(mImages, ImageInfo.CREATOR);
            source.readTypedArray(mSelectedImages, ImageInfo.CREATOR);
            this.selectedCount = source.readInt();
            this.totalCount = source.readInt();
            LOG.d("create MediaFolderData from Parcel" + toString());
        }

        /* (non-Javadoc)
         * @see android.os.Parcelable#describeContents()
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /* (non-Javadoc)
         * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The bucket set is written as a list, and the reading constructor rebuilds a set from
            // it.
            dest.writeInt(this.isCameraFolder ? 1 : 0);
            List<Long> buckets = new ArrayList<Long>();
            buckets.addAll(bucketIds);
            dest.writeList(buckets);
            dest.writeString(name);
            dest.writeTypedArray(mImages, 0);
            dest.writeTypedArray(mSelectedImages, 0);
            dest.writeInt(selectedCount);
            dest.writeInt(totalCount);
        }

        public static final Parcelable.Creator<MediaFolderData> CREATOR = new Parcelable.Creator<MediaFolderData>() {

            @Override
            public MediaFolderData createFromParcel(Parcel source) {
                return new MediaFolderData(source);
            }

            @Override
            public MediaFolderData[] newArray(int size) {
                return new MediaFolderData[size];
            }

        };

        /**
         * XORs all bucket ids, so equal sets hash equally whatever their order; ids 3 and 5 give
         * 6.
         */
        @Override
        public int hashCode() {
            long result = 0;
            for (Long bucketId : bucketIds) {
                result = result ^ bucketId;
            }
            return (int) result;
        }

        /**
         * Folders are equal when they cover the same bucket ids, whatever their names or counts;
         * the all-media folder, which has no ids, equals any other folder without ids.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!(o instanceof MediaFolderData)) return false;
            if (bucketIds.size() != ((MediaFolderData) o).bucketIds.size()) return false;
            return bucketIds.equals(((MediaFolderData) o).bucketIds);
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("MediaFolderData{isCameraFolder=");
            builder.append(isCameraFolder);
            builder.append(", bucketIds=");
            builder.append(bucketIds);
            builder.append(", name='");
            builder.append(name);
            builder.append("\', imageList=");
            builder.append(Arrays.toString(mImages));
            builder.append(", selectedImageList=");
            builder.append(Arrays.toString(mSelectedImages));
            builder.append(", selectedCount=");
            builder.append(selectedCount);
            builder.append(", totalCount=");
            builder.append(totalCount);
            builder.append("}");
            return builder.toString();
        }

    }


}
