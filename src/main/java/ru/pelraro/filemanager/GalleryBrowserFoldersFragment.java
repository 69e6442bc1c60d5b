/*
 * Builds a grid of media folders from the thumbnail list that GalleryLoaderFragment delivers, with
 * no bucket filter. onLoadingFinished groups thumbnails by bucket name, ignoring case, into
 * MediaFolderData records. It gathers every thumbnail under a camera path into one camera folder
 * and counts all of them into an all-media folder; the grid shows all media, then camera, then the
 * other folders sorted by lowercase name. FoldersAdapter picks one of four themed cell layouts by
 * preview count, and a click hands the record to the activity through openSubFolder. onAttach must
 * run first, since it reads the theme attributes that onCreateView and the adapter constructor
 * use.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.pelraro.filemanager.camera.FileUtils2;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.animation.ToolbarAnimationController;
import ru.pelraro.uikit.animation.ToolbarVisibilityController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GalleryBrowserFoldersFragment", logLevel = Level.I)
public class GalleryBrowserFoldersFragment extends GalleryLoaderFragment {
	private static final Log LOG = Log.getLog(GalleryBrowserFoldersFragment.class);
	/**
	 * Path prefixes used by isInCameraFolder; computed once when the class loads.
	 */
	private static final String[] CAMERA_FOLDERS_PATHS = FileUtils2.getLocalCameraFoldersPaths();

	/**
	 * This and selectionCallback both point at the attaching GalleryActivity and stay null until
	 * onAttach.
	 */
	private SubFolderListener<MediaFolderData> callback;
	private FileSelectionCallback<SelectedFileInfo> selectionCallback;
	private FoldersAdapter mAdapter;
	private View mEmptyView;


	/**
	 * Layout ids read from the theme in initAttributes, with library defaults; mFolderNLayoutId is
	 * the cell layout for a folder showing N previews.
	 */
	private int mLayoutId;
	private int mFolder1LayoutId;
	private int mFolder2LayoutId;
	private int mFolder3LayoutId;
	private int mFolder4LayoutId;

	/**
	 * Previews per folder cell, at least 1; insertIntoImageIdsArray keeps no more than min(4,
	 * this) thumbnails and getViewType caps the layout at this count.
	 */
	private int mMaxPreviewCount;
	
	public static GalleryBrowserFoldersFragment newInstance(GalleryParams params) {
		GalleryBrowserFoldersFragment fragment = new GalleryBrowserFoldersFragment();
		fragment.setArguments(createArgs(params));
		
		return fragment;
	}
	
	/**
	 * The key must match the one onCreateView reads back.
	 */
	protected static Bundle createArgs(GalleryParams params) {
		Bundle result = new Bundle(1);
		result.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
		return result;
	}

	/**
	 * The all-media folder gets no bucket ids; addBucket fills only its counts and preview arrays.
	 */
	public static MediaFolderData getAllMediaFolder(Context context) {
		return new MediaFolderData(context.getString(R.string.ui_kit_gallery_all_media));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited filterThumbnails reads these params on every load to drop images or
		// videos.
		mGalleryParams = (GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");

		// mLayoutId was set by initAttributes during onAttach.
		View root = inflater.inflate(mLayoutId, container, false);
		setRecyclerView((RecyclerView)root.findViewById(R.id.list));
		mAdapter = new FoldersAdapter(getActivity());
		// Stable ids come from getItemId, which hashes the folder's bucket-id set.
		mAdapter.setHasStableIds(true);
		mEmptyView = root.findViewById(R.id.empty);

		GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), getColumnCount());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// The hide rule is built here but registered with the activity's scroll delegate only
		// between onResume and onPause.
		mShowRule = new BaseBrowser.ListEdgeHideRule(mLayoutManager, mAdapter);

		getRecyclerView().setLayoutManager(mLayoutManager);
		
		addItemDecorators(getRecyclerView(), mLayoutManager, mAdapter);
		
		getRecyclerView().setAdapter(mAdapter);
		// The host must also be a BaseBrowser or the cast throws; grid scrolling is forwarded to
		// its delegate to animate the toolbar.
		ToolbarVisibilityController.ScrollListenerDelegate delegate = ((BaseBrowser) getActivity()).getInnerScrollListenerDelegate();
		getRecyclerView().setOnScrollListener(new ToolbarAnimationController.RecyclerScrollAdapter(getActivity(), delegate));
		
		return root;
	}

	@Nullable
	@Override
	protected View getEmptyView() {
		return mEmptyView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	protected int getColumnMinWidth() {
		// Minimum column width in pixels, taken from the four-preview folder element size.
		return getResources().getDimensionPixelSize(R.dimen.gallery_four_folder_element_size);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast, because both callbacks and the theme lookup need a GalleryActivity.
		if (!(activity instanceof GalleryActivity)) {
			throw new IllegalStateException(activity + " must extends GalleryActivity");
		}

		callback = (GalleryActivity)activity;
		selectionCallback = (GalleryActivity)activity;
		// Must run before onCreateView inflates mLayoutId and before the adapter constructor reads
		// mMaxPreviewCount.
		initAttributes();
	}

	private BaseBrowser.ListEdgeHideRule mShowRule;

	private ToolbarVisibilityController.HideRule getShowRule() {
		return mShowRule;
	}

	private void initAttributes() {
		TypedArray array = null;
		try {
			// Reads the GalleryBrowser attributes from the activity theme alone: no AttributeSet
			// and no default style.
			array = getActivity().getTheme().obtainStyledAttributes(null,
					R.styleable.GalleryBrowser, 0, 0);
			
			mLayoutId = array.getResourceId(R.styleable.GalleryBrowser_gallery_layout, R.layout.ui_kit_fragment_gallery_folders);
			mFolder1LayoutId = array.getResourceId(R.styleable.GalleryBrowser_folderElement1, R.layout.ui_kit_gallery_folder_element_one);
			mFolder2LayoutId = array.getResourceId(R.styleable.GalleryBrowser_folderElement2, R.layout.ui_kit_gallery_folder_element_two);
			mFolder3LayoutId = array.getResourceId(R.styleable.GalleryBrowser_folderElement3, R.layout.ui_kit_gallery_folder_element_three);
			mFolder4LayoutId = array.getResourceId(R.styleable.GalleryBrowser_folderElement4, R.layout.ui_kit_gallery_folder_element_four);
			
			// Clamped to at least 1 so mMaxPreviewCount - 1 in getViewType is never negative; a
			// themed value of 0 becomes 1 and every cell uses the one-image layout.
			mMaxPreviewCount = Math.max(1, array.getInteger(R.styleable.GalleryBrowser_previewIconsCount, 4));
			
		} finally {
			// Recycled in finally so the TypedArray is returned even if a lookup throws.
			if (array != null) array.recycle();
		}
	}


	/**
	 * Does nothing; initActionBar disables the button on this screen.
	 */
	@Override
	public void onSelectAll() {
		//do nothing
		
	}


	/**
	 * Null means no bucket filter: the base class then uses loader id 0 and builds the loader
	 * without a BucketFilter.
	 */
	@Override
	protected Collection<Long>  getSelectionBucketIds() {
		return null;
	}

	@Override
	protected void onLoadingFinished(List<Thumbnail> data) {
		processCursors(data);
	}

	/**
	 * Rebuilds every folder record from scratch on each load and replaces the adapter's whole
	 * list.
	 */
	private void processCursors(List<Thumbnail> data) {
		// Keyed by lowercase bucket name, so the remaining folders come out in case-insensitive
		// alphabetical order.
		Map<String, MediaFolderData> result = new TreeMap<>();
		MediaFolderData cameraFolder = new MediaFolderData(getString(R.string.ui_kit_gallery_camera_all_media)); //camera
		cameraFolder.isCameraFolder = true;
		MediaFolderData allMediaFolder = getAllMediaFolder(getContext());

		processThumbnails(data, result, allMediaFolder, cameraFolder);

		//all media folder + camera folder + the other folders
		List<MediaFolderData> folderData = new ArrayList<>();
		// All media is listed only if at least one thumbnail survived filtering; camera only if
		// some thumbnail matched a camera path.
		if( allMediaFolder.totalCount > 0 ) {
			folderData.add(allMediaFolder);
		}
		if( cameraFolder.bucketIds != null && cameraFolder.bucketIds.size() > 0 ) {
			folderData.add(cameraFolder);
		}

		folderData.addAll(result.values());
		mAdapter.setData(folderData);
	}

	private void processThumbnails(List<Thumbnail> data, Map<String, MediaFolderData> result, MediaFolderData allMediaFolder, MediaFolderData cameraFolder) {
		for (Thumbnail thumbnail : data) {
			addBucket(thumbnail, result, allMediaFolder, cameraFolder);
		}
	}

	/**
	 * Routes one thumbnail into its folder record and into the all-media record, updating counts
	 * and newest-first previews.
	 */
	private void addBucket(Thumbnail thumbnail, Map<String, MediaFolderData> result, MediaFolderData allMediaFolder, MediaFolderData cameraFolder) {
		MediaFolderData current;

		if( isInCameraFolder(thumbnail)) {
			current = cameraFolder;
		} else {
			// Buckets whose names differ only in case share one record: buckets "Photos" (id 11)
			// and "photos" (id 42) give one folder with bucketIds {11, 42}.
			String bucketName = thumbnail.getBucketName().toLowerCase();
			current = result.get(bucketName);
			if (current == null) {
				// The record is keyed by the lowercased name but keeps the first-seen spelling for
				// display.
				current = new MediaFolderData(thumbnail.getBucketId(), thumbnail.getBucketName());

				result.put(current.name.toLowerCase(), current);
			}
		}

		// Adding an id already present, including the one the constructor stored, leaves the set
		// unchanged.
		current.bucketIds.add(thumbnail.getBucketId());
		current.totalCount++;
		allMediaFolder.totalCount++;

		// Selection is looked up by thumbnail id.
		SelectedFileInfo selectedFileInfo = new SelectedFileInfo(thumbnail.getId(), "");
		boolean isSelected = selectionCallback.isFileSelected(selectedFileInfo);
		// A selected thumbnail goes only to the selected previews and an unselected one only to
		// the plain previews, never into both.
		if (isSelected) {
			current.selectedCount++;
			insertIntoImageIdsArray(current.selectedImageList, thumbnail);
			allMediaFolder.selectedCount++;
			insertIntoImageIdsArray(allMediaFolder.selectedImageList, thumbnail);
		} else {
			insertIntoImageIdsArray(current.imageList, thumbnail);
			insertIntoImageIdsArray(allMediaFolder.imageList, thumbnail);
		}
	}

	private boolean isInCameraFolder(Thumbnail thumbnail) {
		boolean result = false;
		for( String filterPath : CAMERA_FOLDERS_PATHS) {
			// Plain string prefix match of the source path against each camera folder path.
			if( thumbnail.getSource().getPath().startsWith(filterPath)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Keeps the array sorted newest first by modified time with at most min(length,
	 * mMaxPreviewCount) entries. With slots [t9, t5, t2, null] (times 9, 5, 2) and a new t7, slot
	 * 0 is newer and slot 1 older, so t5 and t2 shift right, giving [t9, t7, t5, t2]. In a full
	 * array the oldest falls off, and a thumbnail no newer than every kept one is dropped.
	 */
	private void insertIntoImageIdsArray(Thumbnail[] thumbnails, Thumbnail thumb) {
		int size = Math.min(thumbnails.length, mMaxPreviewCount);
		for (int i = 0; i < size; ++i) {
			if (thumbnails[i] == null) {
				thumbnails[i] = thumb;
				break;
			} else if (thumbnails[i].getModifiedTime() < thumb.getModifiedTime()) {
				// Shifts slots i to size-2 one place right; whatever was in slot size-1 is
				// overwritten.
				System.arraycopy(thumbnails, i, thumbnails, i + 1, size - 1 - i);
				thumbnails[i] = thumb;
				break;
			}
		}
	}


	@Override
	public void onResume() {
		// After the base resume the action bar is set up and the hide rule is added to the scroll
		// delegate; onPause removes it, so the two calls must stay paired.
		super.onResume();

		if (getActivity() != null) {
			initActionBar();
		}

		((BaseBrowser)getActivity()).getInnerScrollListenerDelegate().addRule(getShowRule());
	}


	/**
	 * Sets the back-arrow indicator and title and turns off the activity's select-all button.
	 */
	protected void initActionBar() {
		((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ui_kit_ab_dark_arrow_left);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.ui_kit_gallery_select_from_title);
		((GalleryActivity) getActivity()).setSelectAllBtnEnable(false);
	}


	@Override
	protected void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onPause() {
		// Removes the rule added in onResume.
		super.onPause();
		((BaseBrowser)getActivity()).getInnerScrollListenerDelegate().removeRule(getShowRule());
	}
	
	@LogConfig(logLevel = Level.V, logTag = "FoldersAdapter")
	class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderViewHolder> {
		/**
		 * View types double as the cases of layoutResId; getViewType never returns more than
		 * mMaxPreviewCount - 1.
		 */
		static final int ITEM_VIEW_TYPE_ONE_IMAGE = 0;
		static final int ITEM_VIEW_TYPE_TWO_IMAGE = 1;
		static final int ITEM_VIEW_TYPE_THREE_IMAGE = 2;
		static final int ITEM_VIEW_TYPE_FOUR_IMAGE = 3;
		
		/**
		 * Length of each holder's image-view array; a layout with fewer previews leaves the extra
		 * slots null.
		 */
		private static final int ITEMS_IN_CELL = 4;
		
		private final Log LOG = Log.getLog(FoldersAdapter.class);
		
		private final LayoutInflater mInflater;
		private final String ofText;
		private List<MediaFolderData> data;
		/**
		 * Size limit passed to the thumbnail loader for each image, from getOneImageMaxSize.
		 */
		private long mImageMaxSize;
		/**
		 * Requested thumbnail width and height in pixels, about one column wide.
		 */
		private int mReqSize;
		
		public FoldersAdapter(Context context){
			ofText = context.getString(R.string.ui_kit_of);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Previews visible at once: per-cell previews times columns times rows; with 4, 3 and
			// 4 that is 48, so the limit is computed for 53 images.
			int countImages = mMaxPreviewCount * getColumnCount() * getRowCount();
			mImageMaxSize = getOneImageMaxSize(countImages + 5);
			mReqSize = getApproximateColumnWidth();
		}
		
		/**
		 * Replaces the whole list and refreshes every cell, with no diffing.
		 */
		public void setData(List<MediaFolderData> data) {
			this.data = data;
			super.notifyDataSetChanged();
			LOG.d("setData ");
		}
		
		@Override
		public int getItemCount() {
			return data == null ? 0 : data.size();
		}
		
		public MediaFolderData getItem(int position){
			return data == null ? null : data.get(position);
		}


		@Override
		public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LOG.d("onCreateViewHolder");
			return new FolderViewHolder(parent, viewType);
		}

		@Override
		public long getItemId(int i) {
			// Same bucket set gives the same id across reloads; the all-media folder's empty set
			// hashes to 0.
			return data == null ? -1 : data.get(i).bucketIds.hashCode();
		}

		@Override
		public void onBindViewHolder(FoldersAdapter.FolderViewHolder holder, int position) {
			MediaFolderData folderData = getItem(position);
			holder.item = folderData;
			LOG.d("onBindViewHolder, start " + holder.item.name);

			holder.folderName.setText(folderData.name);
			// The selection overlay and both counters may be missing from a themed layout, hence
			// the null checks.
			if (holder.selectedForeground != null) {
				holder.selectedForeground.setChecked(folderData.selectedCount > 0);
			}
			
			// Selected previews take priority, the same choice getItemViewType made when picking
			// the layout.
			if (folderData.selectedImageList[0] != null) {
				setThumbs(folderData.selectedImageList, holder.image);
			} else {
				setThumbs(folderData.imageList, holder.image);
			}

			String imageCountString = String.valueOf(folderData.totalCount);

			// With no selection the plain total shows; otherwise 3 selected of 10 reads as "3",
			// the "of" text, "10", and the plain counter is hidden.
			if (holder.imageCounter != null) {
				holder.imageCounter.setText(imageCountString);
				holder.imageCounter.setVisibility(folderData.selectedCount > 0 ? View.GONE : View.VISIBLE);
			}
			if (holder.imageSelectedCounter != null) {
				holder.imageSelectedCounter.setText(String.valueOf(folderData.selectedCount) + " " + ofText + " " + imageCountString);
				holder.imageSelectedCounter.setVisibility(folderData.selectedCount > 0 ? View.VISIBLE : View.GONE);
			}

			LOG.d("onBindViewHolder, finish " + holder.item.name);
		}

		@Override
		public void onViewRecycled(FolderViewHolder holder) {
			super.onViewRecycled(holder);
			MediaFolderData item = holder.item;
			LOG.d("onViewRecycled, start " + item.name + ", toString = " +item.toString());
			// Clears every preview so the recycled cell lets go of its drawables.
			for (CropCenterAndRotateImageView imageView  : holder.image) {
				if(imageView != null) {
					imageView.setImageDrawable(null);
				}
			}
			LOG.d("onViewRecycled, finish " + item.name);
		}

		@Override
		public int getItemViewType(int position) {
			MediaFolderData mediaFolderData = getItem(position);
			return getViewType(mediaFolderData.selectedImageList[0] == null ? mediaFolderData.imageList : mediaFolderData.selectedImageList);
		}
		
		/**
		 * Counts filled slots by the first null among indexes 1 to 3, then caps at
		 * mMaxPreviewCount - 1; three previews give type 2, but with mMaxPreviewCount 2 the cell
		 * uses type 1, the two-image layout.
		 */
		private int getViewType(Thumbnail[] imageIds) {
			if (imageIds[1] == null) {
				return Math.min(ITEM_VIEW_TYPE_ONE_IMAGE, mMaxPreviewCount - 1);
			} else if (imageIds[2] == null) {
				return Math.min(ITEM_VIEW_TYPE_TWO_IMAGE, mMaxPreviewCount - 1);
			} else if (imageIds[3] == null) {
				return Math.min(ITEM_VIEW_TYPE_THREE_IMAGE, mMaxPreviewCount - 1);
			} else {
				return Math.min(ITEM_VIEW_TYPE_FOUR_IMAGE, mMaxPreviewCount - 1);
			}
		}
		
		/**
		 * Maps a view type to its themed cell layout; any other value throws.
		 */
		private int layoutResId(int viewType) {
			final int layoutRes;
			switch (viewType) {
				case FoldersAdapter.ITEM_VIEW_TYPE_ONE_IMAGE:
					layoutRes = mFolder1LayoutId;
					break;
				case FoldersAdapter.ITEM_VIEW_TYPE_TWO_IMAGE:
					layoutRes = mFolder2LayoutId;
					break;
				case FoldersAdapter.ITEM_VIEW_TYPE_THREE_IMAGE:
					layoutRes = mFolder3LayoutId;
					break;
				case FoldersAdapter.ITEM_VIEW_TYPE_FOUR_IMAGE:
					layoutRes = mFolder4LayoutId;
					break;
				default:
					throw new IllegalArgumentException();
			}
			return layoutRes;
		}
		
		/**
		 * Views are looked up by id and any missing from the inflated layout stay null.
		 */
		class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			TextView folderName;
			CheckableView selectedForeground;
			TextView imageCounter;
			TextView imageSelectedCounter;
			CropCenterAndRotateImageView[] image;
			MediaFolderData item;

			public FolderViewHolder(ViewGroup parent, int viewType) {
				super(mInflater.inflate(layoutResId(viewType), parent, false));
				image = new CropCenterAndRotateImageView[ITEMS_IN_CELL];

				itemView.setOnClickListener(this);
				folderName = (TextView) itemView.findViewById(R.id.ui_kit_folder_name);
				image[0] = (CropCenterAndRotateImageView) itemView.findViewById(R.id.ui_kit_folder_icon1);
				image[1] = (CropCenterAndRotateImageView) itemView.findViewById(R.id.ui_kit_folder_icon2);
				image[2] = (CropCenterAndRotateImageView) itemView.findViewById(R.id.ui_kit_folder_icon3);
				image[3] = (CropCenterAndRotateImageView) itemView.findViewById(R.id.ui_kit_folder_icon4);

				for (CropCenterAndRotateImageView imageView : image) {
					if( imageView != null) {
						imageView.dontHandleDetachFromWindow();
					}
				}

				selectedForeground = (CheckableView) itemView.findViewById(R.id.ui_kit_selected_foreground);
				imageCounter = (TextView) itemView.findViewById(R.id.ui_kit_image_count);
				imageSelectedCounter = (TextView) itemView.findViewById(R.id.ui_kit_image_selected_count);
			}

			@Override
			public void onClick(View v) {
				// item is the record last bound in onBindViewHolder.
				callback.openSubFolder(item);
			}
		}

		/**
		 * Loads previews into the image views in the same order, stopping at the first empty slot.
		 */
		private void setThumbs(Thumbnail[] thumbnails, CropCenterAndRotateImageView[] result) {
			for (int i = 0; i < thumbnails.length && thumbnails[i] != null; ++i) {
				mAdapter.generateImage(thumbnails[i], result[i]);
			}
		}

		private void generateImage(Thumbnail thumb, CropCenterAndRotateImageView imageView) {
			// Placeholder background and cleared image hide any picture left from an earlier
			// binding until the load finishes.
			imageView.setBackgroundResource(R.color.gray2_light);

			imageView.setImageDrawable(null);

			final AsyncThumbnailLoader loader = AsyncThumbnailLoader.from(getContext());
			ThumbnailLoadListener thumbnailLoadListener = new ThumbnailLoadListener(getBrokenResourceProvider());
			// Requests a square thumbnail mReqSize on each side, limited by mImageMaxSize;
			// ThumbnailLoadListener then shows it or a broken-file placeholder.
			loader.loadThumbnail(thumb, imageView, mReqSize, mReqSize, thumbnailLoadListener, mImageMaxSize);
		}
	}

	@LogConfig(logLevel = Level.V, logTag = "MediaFolderData")
	public static class MediaFolderData {
		private static final Log LOG = Log.getLog(MediaFolderData.class);

		/**
		 * Holds several ids when buckets share a name or lie under camera paths; stays empty for
		 * the all-media folder.
		 */
		Set<Long> bucketIds = new HashSet<>(1);
		final String name;
		/**
		 * Four slots, newest first, filled by insertIntoImageIdsArray; the first null marks the
		 * end.
		 */
		Thumbnail[] imageList;
		boolean isCameraFolder;
		Thumbnail[] selectedImageList;
		int selectedCount;
		int totalCount;

		{
			// Instance initializer, so both constructors get the four-slot arrays.
			imageList = new Thumbnail[4];
			selectedImageList = new Thumbnail[4];
		}

		MediaFolderData(long bucketId, String name) {
			bucketIds.add(bucketId);
			this.name = name;
		}

		MediaFolderData(String name) {
			this.name = name;
		}

		@Override
		public int hashCode() {
			// XOR of all ids cut to int, so equal sets give equal hashes as equals requires; ids 5
			// and 3 give 6.
			long hash = 0;
			for( long bucketId : bucketIds ) {
				hash = hash ^ bucketId;
			}

			return (int) hash;
		}

		@Override
		public boolean equals(Object obj) {
			if( obj == null ) {
				return false;
			} else if( !(obj instanceof MediaFolderData) ) {
				return false;
			}

			// Size check is a shortcut before the full set comparison.
			if( bucketIds.size() != ((MediaFolderData)obj).bucketIds.size() ) {
				return false;
			}

			return bucketIds.equals(((MediaFolderData)obj).bucketIds);
		}

		/**
		 * Passes the display name and bucket-id set to GalleryMediaFragment.FolderData.
		 */
		public GalleryMediaFragment.FolderData getFolderData() {
			return new GalleryMediaFragment.FolderData(name, bucketIds);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("MediaFolderData{");

			sb.append("isCameraFolder=")
					.append(isCameraFolder)
					.append(", ")
					.append("bucketIds=")
					.append(bucketIds)
					.append(", ")
					.append("name='")
					.append(name)
					.append("', ")
					.append("imageList=")
					.append(Arrays.toString(imageList))
					.append(", ")
					.append("selectedImageList=")
					.append(Arrays.toString(selectedImageList))
					.append(", ")
					.append("selectedCount=")
					.append(selectedCount)
					.append(", ")
					.append("totalCount=")
					.append(totalCount);
			sb.append("}");

			return  sb.toString();
		}
	}
}
