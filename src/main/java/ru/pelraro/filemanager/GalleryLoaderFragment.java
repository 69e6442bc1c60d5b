/*
 * Base for gallery fragments that load a thumbnail list through the activity's support
 * LoaderManager once the activity is created. A subclass names the bucket ids to load, or null for
 * none, and gets the result in onLoadingFinished. Each delivery is filtered by the image and video
 * flags in mGalleryParams. Selected files missing on disk are then deselected, the subclass runs,
 * and the empty view is shown or hidden. Loader ids come from a process-wide map of bucket-id
 * sets, so each filter keeps its own loader.
 */
package ru.pelraro.filemanager;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.filemanager.loaders.ThumbnailListLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GalleryLoaderFragment", logLevel = Level.D)
public abstract class GalleryLoaderFragment extends GalleryBaseFragment implements LoaderManager.LoaderCallbacks<List<Thumbnail>> {
	private final Log LOG = Log.getLog(GalleryLoaderFragment.class);
	private static final int GALLEY_LOADER = 0;
	/**
	 * Static, so ids are shared by all instances for the life of the process; they start at 1 and
	 * grow by one per new set.
	 */
	private static final Map<Set<Long>, Integer> sLoaderIds = new HashMap<>();
	private boolean mHasLoadedItems = false;
	
	protected void initLoaders() {
		getActivity().getSupportLoaderManager();
		
		LoaderManager.enableDebugLogging(false);
		// initLoader reuses a running loader with the same id, such as after rotation, instead of
		// starting a new load.
		getActivity().getSupportLoaderManager().initLoader(getLoaderUniqueId() , null,
				this);
	}
	private int getLoaderUniqueId() {
		// Id 0 when there is no bucket filter; otherwise a distinct id is kept for each set of ids.
		Collection<Long> ids = getSelectionBucketIds();
		if (ids == null) {
			return GALLEY_LOADER;
		}
		// The HashSet key ignores order and duplicates: [3, 7] first gets 1, then [5] gets 2, and
		// [7, 3] later reuses 1.
		Set<Long> key = new HashSet<>(ids);
		Integer id = sLoaderIds.get(key);
		if (id == null) {
			id = sLoaderIds.size() + 1;
			sLoaderIds.put(key, id);
		}
		return id;
	}

	protected void onImagesLoaderReset() {
	}

	@Nullable
	protected View getEmptyView() {
		return null;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initLoaders();
	}
	
	@Override
	public Loader<List<Thumbnail>> onCreateLoader(int id, Bundle args) {
		return new ThumbnailListLoader(getContext(), getThumbnailSource(),
			createSelection());
	}

	@Nullable
	private ThumbnailSource.BucketFilter createSelection() {
		// Null or empty ids mean no BucketFilter, though an empty non-null set still has its own
		// non-zero id.
		return getSelectionBucketIds() == null || getSelectionBucketIds().isEmpty()? null : new BucketIdsSelection(getSelectionBucketIds());
	}

	@Override
	public void onDestroy() {
		if( needDestoryLoader() ) {
			getActivity().getSupportLoaderManager().destroyLoader(getLoaderUniqueId());
		}

		super.onDestroy();
	}

	private boolean needDestoryLoader() {
		// Finishing, or else no configuration change and a filtered id: the unfiltered loader 0 is
		// kept unless the activity finishes, and any loader survives a configuration change that
		// isn't finishing.
		return getActivity().isFinishing() || !getActivity().isChangingConfigurations() && getLoaderUniqueId() != GALLEY_LOADER;
	}

	@Override
	public void onLoadFinished(Loader<List<Thumbnail>> loader, List<Thumbnail> data) {
		LOG.d("onLoadFinished: " + loader.getId());
		// Filtering runs first so hidden media types don't count toward mHasLoadedItems.
		filterThumbnails(data);
		
		mHasLoadedItems = !data.isEmpty();
		
		// Selection is pruned before onLoadingFinished so subclasses read the updated selection.
		removeDeletedFilesFromSelection();


		onLoadingFinished(data);
		
		changeEmptyViewVisibility(mHasLoadedItems ? View.GONE: View.VISIBLE);
	}

	/**
	 * Removes selected files that no longer exist on disk from the selection.
	 */
	private void removeDeletedFilesFromSelection() {
		if (getActivity() != null) {
			FileSelectionCallback<SelectedFileInfo> selectionCallback = (FileSelectionCallback<SelectedFileInfo>) getActivity();
			boolean hasRemovedSelection = false;
			// Walks a copy, so deselecting inside the loop can't change the list being iterated.
			ArrayList<SelectedFileInfo> selectedFiles = new ArrayList<>(selectionCallback.getSelectedFiles());
			for (SelectedFileInfo file : selectedFiles) {
				if (!new File(file.getFilePath()).exists()){
					selectionCallback.fileSelectionChanged(file, false);
					hasRemovedSelection = true;
				}
			}
			
			if (hasRemovedSelection) {
				// The bottom bar is refreshed once, and only if something was deselected.
				selectionCallback.updateBottomBar();
			}
		}
	}


	protected boolean hasLoadedItems() {
		return mHasLoadedItems;
	}

	
	private void changeEmptyViewVisibility(int visibility) {
		if (getEmptyView() != null) {
			getEmptyView().setVisibility(visibility);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Thumbnail>> loader) {
		LOG.d("onLoadReset: " + loader.getId());
		onImagesLoaderReset();
	}
	
	@Nullable
	protected abstract Collection<Long> getSelectionBucketIds();

	protected abstract void onLoadingFinished(List<Thumbnail> data);
	
	
	/**
	 * Removes items from data in place: thumbnails with playback data count as video and are
	 * dropped when videos are hidden, the rest when images are hidden; without params nothing is
	 * removed.
	 */
	protected void filterThumbnails(List<Thumbnail> data) {
		if (mGalleryParams != null) {
			Iterator<Thumbnail> it = data.iterator();
			while(it.hasNext()){
				Thumbnail thumb = it.next();
				if (thumb.getPlaybackData() != null && !mGalleryParams.isShowVideo()) {
					it.remove();
				} else if (thumb.getPlaybackData() == null && !mGalleryParams.isShowImages()){
					it.remove();
				}
			}	
		}
		
	}
	
	
	private static class BucketIdsSelection implements ThumbnailSource.BucketFilter {
		private Long[] mIds;
		BucketIdsSelection(@NonNull Collection<Long> collection){
			// The ids are copied into an array when the filter is built.
			mIds = collection.toArray(new Long[collection.size()]);
			
		}
		@Override
		public Long[] forBucketIds() {
			return mIds;
		}
		
	}
}
