/*
 * A grid fragment that shows thumbnails for one gallery folder, which is described by a name and a
 * set of media bucket ids, and lets the user select items. onAttach requires a GalleryActivity
 * host, keeps it as the selection callback, and reads layout ids from the theme; onCreateView
 * later inflates with those ids, so that order is required. Loaded thumbnails arrive in
 * onLoadingFinished and go into GridAdapter. Each bound cell asks the host whether it is selected.
 * Clicks and select-all change the host's selection and then refresh the bottom bar. The toolbar
 * hide rule is added to the activity's scroll delegate in onResume and removed in onPause.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.animation.ToolbarAnimationController;
import ru.pelraro.uikit.animation.ToolbarVisibilityController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "GalleryBrowserMediaFragment")
public class GalleryMediaFragment extends GalleryLoaderFragment implements AdapterView.OnItemClickListener {
    private static final Log LOG = Log.getLog(GalleryMediaFragment.class);
    /**
     * Saved-state key for the folder, so a recreated fragment shows the same folder.
     */
    private static final String FOLDER = "folder";

    /**
     * Set through setActualFolder, or restored in onCreate. onResume and getSelectionBucketIds
     * dereference it without a null check, so one of those two must have run first.
     */
    private FolderData folder;
    private GridAdapter mAdapter;
    /**
     * Built in onCreateView from the layout manager and adapter, and registered only between
     * onResume and onPause.
     */
    private BaseBrowser.ListEdgeHideRule mShowRule;
    private GridLayoutManager mLayoutManager;
    private View mEmptyView;
    /**
     * Fragment and cell layout ids from the theme, filled in initAttributes during onAttach.
     */
    private int mLayoutId;
    private int mFileLayoutId;
    /**
     * The hosting GalleryActivity, which owns the selection set that this fragment reads and
     * changes.
     */
    private FileSelectionCallback<SelectedFileInfo> selectionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            folder = (FolderData) savedInstanceState.getSerializable(FOLDER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_as_up);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(folder.getFolderName());
            GalleryActivity galleryActivity = ((GalleryActivity) getActivity());
            galleryActivity.setSelectAllBtnEnable(galleryActivity.hasMultiSelect());
        }

        ((BaseBrowser) getActivity()).getInnerScrollListenerDelegate().addRule(getShowRule());
    }

    private ToolbarVisibilityController.HideRule getShowRule() {
        return mShowRule;
    }

    @Override
    public void onPause() {
        super.onPause();

        ((BaseBrowser) getActivity()).getInnerScrollListenerDelegate()
                .removeRule(getShowRule());

    }

    protected GridAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(FOLDER, folder);
    }

    public void setActualFolder(FolderData actualFolder) {
        this.folder = actualFolder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // mGalleryParams is inherited, and is replaced only when arguments exist.
            mGalleryParams = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }

        // mLayoutId has to be set already, which initAttributes does in onAttach.
        View fragmentView = inflater.inflate(mLayoutId, container, false);

        {
            setRecyclerView((RecyclerView) fragmentView.findViewById(R.id.recycler_view));

            mLayoutManager = new GridLayoutManager(getActivity(), getColumnCount());

            getRecyclerView().setLayoutManager(mLayoutManager);

            mAdapter = onCreateAdapter();
            // Stable ids come from getItemId, which returns the thumbnail id. This lets
            // RecyclerView match views to items when setData replaces the list.
            mAdapter.setHasStableIds(true);

            addItemDecorators(getRecyclerView(), mLayoutManager, mAdapter);

            // Created after both the layout manager and the adapter exist, because the rule reads
            // both.
            mShowRule = new BaseBrowser.ListEdgeHideRule(mLayoutManager, mAdapter);

            mEmptyView = fragmentView.findViewById(R.id.empty_view);

            getRecyclerView().setAdapter(mAdapter);

            ToolbarVisibilityController.ScrollListenerDelegate delegate = ((BaseBrowser) getActivity()).getInnerScrollListenerDelegate();
            // Scroll events go to the same activity delegate that the show rule is added to in
            // onResume.
            getRecyclerView().setOnScrollListener(new ToolbarAnimationController.RecyclerScrollAdapter(getActivity(), delegate));
        }
        return fragmentView;
    }

    @NonNull
    protected GridAdapter onCreateAdapter() {
        return new GridAdapter(getActivity());
    }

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
        return getResources().getDimensionPixelSize(R.dimen.column_min_width);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than later, because this class casts the activity to
        // GalleryActivity in several places.
        if (!(activity instanceof GalleryActivity)) {
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }

        selectionCallback = (GalleryActivity) activity;
        // Runs here because the theme is reachable through the activity, and onCreateView needs
        // the layout id.
        initAttributes();
    }

    /**
     * Reads the fragment and cell layouts from the theme's GalleryMediaFragment attributes,
     * falling back to the default layouts. The finally block recycles the TypedArray even if a
     * lookup throws.
     */
    private void initAttributes() {
        TypedArray attributeArray = null;
        try {
            attributeArray = getActivity()
                    .getTheme()
                    .obtainStyledAttributes(null, R.styleable.GalleryMediaFragment, 0, 0);
            mLayoutId = attributeArray.getResourceId(R.styleable.GalleryMediaFragment_fragmentLayout, R.layout.gallery_media_fragment);
            mFileLayoutId = attributeArray.getResourceId(R.styleable.GalleryMediaFragment_fileLayout, R.layout.gallery_file_item);
        } finally {
            if (attributeArray != null) {
                attributeArray.recycle();
            }
        }
    }

    @Override
    public void handleBackButton() {
        GalleryActivity activity = (GalleryActivity) (getActivity());
        if (activity != null) {
            // If there are loaded items or the folder has bucket ids, Back leads to the folder
            // list: a fresh folders fragment when the back stack is empty, otherwise a pop. If
            // there are neither, Back closes the activity.
            if (hasLoadedItems() || getSelectionBucketIds() != null) {
                final FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    // Rebuilds the folders fragment from the gallery parameters in the launching
                    // intent, or from null when the intent has none.
                    final GalleryBaseFragment.GalleryParams galleryParams
                            = (activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") == null) ?
                            null :
                            (GalleryBaseFragment.GalleryParams) activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS");
                    activity.replaceFragment(activity.onCreateGalleryFoldersFragment(galleryParams), false);
                } else {
                    fragmentManager.popBackStack();
                    // Runs the pop right away instead of on a later frame.
                    fragmentManager.executePendingTransactions();
                }
            } else {
                activity.finish();
            }
        }
    }

    @Override
    protected Collection<Long> getSelectionBucketIds() {
        // An empty bucket set is reported as null rather than as an empty collection, which
        // handleBackButton relies on.
        return folder.getFolderBucketIds().isEmpty() ? null : folder.getFolderBucketIds();
    }

    @Override
    protected void onLoadingFinished(List<Thumbnail> data) {
        mAdapter.setData(data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public FileSelectionCallback<SelectedFileInfo> getSelectionCallback() {
        return selectionCallback;
    }

    /**
     * Serializable description of a folder, stored in saved state. The bucket ids are copied into
     * a new HashSet, so duplicates collapse and later changes to the caller's collection do not
     * reach this object. The getter returns the live inner set.
     */
    public static class FolderData implements Serializable {
        private static final long serialVersionUID = -313395024291517651L;
        private final String mFolderName;
        private Set<Long> mFolderBucketIds;

        public FolderData(String folderName, Collection<Long> bucketIds) {
            mFolderBucketIds = new HashSet<>();
            mFolderName = folderName;
            mFolderBucketIds.addAll(bucketIds);
        }

        public String getFolderName() {
            return mFolderName;
        }

        public Set<Long> getFolderBucketIds() {
            return mFolderBucketIds;
        }
    }

    protected int getFileLayoutId() {
        return mFileLayoutId;
    }

    /**
     * Select-all works as a toggle. If every item is already selected, all of them are deselected;
     * otherwise only the missing ones are selected. For example, with 5 items of which 3 are
     * selected, only 2 calls pass true; with 5 of 5 selected, 5 calls pass false. An empty list
     * takes the deselect branch, which does nothing. Null data returns without refreshing
     * anything.
     */
    @Override
    public void onSelectAll() {
        List<Thumbnail> fileInfos = mAdapter.getData();
        if (fileInfos == null) {
            return;
        }
        List<SelectedFileInfo> selectedFileInfos = new ArrayList<>(fileInfos.size());
        for (Thumbnail fileInfo : fileInfos) {
            selectedFileInfos.add(SelectedFileInfo.fromThumbnail(fileInfo));
        }

        int fileInfoCount = 0;
        // Counting depends on SelectedFileInfo equality, which compares ids only.
        for (SelectedFileInfo selectedFile : selectedFileInfos) {
            if (selectionCallback.isFileSelected(selectedFile)) {
                fileInfoCount++;
            }
        }

        if (fileInfoCount != fileInfos.size()) {
            for (SelectedFileInfo selectedFile : selectedFileInfos) {
                if (!selectionCallback.isFileSelected(selectedFile)) {
                    selectionCallback.fileSelectionChanged(selectedFile, true);
                }
            }
        } else {
            for (SelectedFileInfo selectedFile : selectedFileInfos) {
                selectionCallback.fileSelectionChanged(selectedFile, false);
            }
        }
        mAdapter.notifyDataSetChanged();
        selectionCallback.updateBottomBar();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A holder that is no longer bound reports NO_POSITION, so the click is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        SelectedFileInfo selectedFile = SelectedFileInfo.fromThumbnail(mAdapter.getItem(position));
        // In multi-select mode a click toggles the item. In single-select mode every earlier
        // selection is cleared, this item is selected, and the rows of cleared items that are
        // still in this adapter are redrawn; getItemPosition returns -1 for the others.
        if (((GalleryActivity) getActivity()).hasMultiSelect()) {
            final boolean selected = selectionCallback.isFileSelected(selectedFile);
            selectionCallback.fileSelectionChanged(selectedFile, !selected);
        } else {
            final List<SelectedFileInfo> clearedSelectedItems = ((GalleryActivity) getActivity()).clearAllSelected();
            selectionCallback.fileSelectionChanged(selectedFile, true);
            for (SelectedFileInfo file : clearedSelectedItems) {
                int itemPosition = mAdapter.getItemPosition(file);
                if (itemPosition >= 0) {
                    mAdapter.notifyItemChanged(itemPosition);
                }
            }
        }
        // A non-null payload lets the item animator update the same holder instead of cross-fading
        // two. The two-argument onBindViewHolder still rebinds the whole cell.
        mAdapter.notifyItemChanged(getRecyclerView().getChildAdapterPosition(view), new Object());
        selectionCallback.updateBottomBar();
    }

    @LogConfig(logLevel = Level.V, logTag = "GridAdapter")
    public class GridAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
        private final Log LOG = Log.getLog(GridAdapter.class);
        private int mColumnWidth;
        private long mItemMaxSize;
        private Context mContext;
        private List<Thumbnail> data;
        private ThumbnailLoadListener mCallback;

        public GridAdapter(Context context) {
            mColumnWidth = getApproximateColumnWidth();
            // Memory limit per bitmap, computed for all visible cells plus 5 spare. For example, 3
            // columns by 5 rows gives 20 images.
            mItemMaxSize = getOneImageMaxSize(getColumnCount() * getRowCount() + 5);   //bitmap size
            mContext = context;
            // A single listener, sharing the broken-image resources, serves every thumbnail load.
            mCallback = new ThumbnailLoadListener(getBrokenResourceProvider());
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        public Thumbnail getItem(int position) {
            return data == null ? null : data.get(position);
        }

        /**
         * Linear search by thumbnail id. Returns -1 when there is no data or no match.
         */
        public int getItemPosition(SelectedFileInfo file) {
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    Thumbnail selectedFileInfo = data.get(i);
                    if (selectedFileInfo.getId() == file.getId()) {
                        return i;
                    }
                }
            }

            return -1;
        }

        @Override
        public final ThumbnailViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            LOG.d("onCreateViewHolder");

            return onCreateViewHolderInternal(parent);
        }

        @NonNull
        protected ThumbnailViewHolder onCreateViewHolderInternal(ViewGroup parent) {
            return new ThumbnailViewHolder(
                    parent,
                    mFileLayoutId,
                    GalleryMediaFragment.this
            );
        }

        @Override
        public void onBindViewHolder(final ThumbnailViewHolder holder, final int position) {
            final Thumbnail item = getItem(position);
            holder.mThumbnail = item;
            LOG.d("onBindViewHolder, holder.item.mediaId = " + holder.mThumbnail.getId() + ", position = " + position + ", view = " + holder.mImage.getTag());

            // The video badge appears only for items that have playback data.
            holder.mVideoTypeArea.setVisibility((null != item.getPlaybackData()) ? View.VISIBLE : View.GONE);
            // Holders are reused, so the previous item's picture is cleared and a placeholder
            // background is set before the new load finishes.
            holder.mImage.setBackgroundDrawable(getBrokenResourceProvider().getBrokenImageBackground());
            holder.mImage.setImageDrawable(null);

            // Requests a square bitmap one column wide, limited to mItemMaxSize.
            AsyncThumbnailLoader.from(mContext).loadThumbnail(
                    item,
                    holder.mImage,
                    mColumnWidth,
                    mColumnWidth,
                    mCallback,
                    mItemMaxSize
            );
            // The checked overlay mirrors the host's selection for this item's id.
            holder.mSelectedForeground.setChecked(
                    selectionCallback.isFileSelected(SelectedFileInfo.fromThumbnail(item))
            );
        }

        @Override
        public void onViewDetachedFromWindow(ThumbnailViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            LOG.d("onViewDetached, holder.item.mediaId = " + holder.mThumbnail.getId() + ", position = " + holder.getAdapterPosition() + ", view = " + holder.itemView);
        }

        @Override
        public void onViewRecycled(ThumbnailViewHolder holder) {
            super.onViewRecycled(holder);
            // Drops the drawable on recycle, so an idle holder does not keep its bitmap
            // referenced.
            holder.mImage.setImageDrawable(null);
            LOG.d("onViewRecycled, holder.item.mediaId = " + holder.mThumbnail.getId() + ", position = " + holder.getAdapterPosition() + ", view = " + holder.itemView);
        }

        @Override
        public void onViewAttachedToWindow(ThumbnailViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public long getItemId(int position) {
            // Returns the thumbnail id; with stable ids enabled, ids have to be unique within the
            // list.
            return data == null ? 0 : data.get(position).getId();
        }

        public List<Thumbnail> getData() {
            return data;
        }

        /**
         * Stores the given list reference and refreshes the whole grid.
         */
        public void setData(List<Thumbnail> data) {
            this.data = data;
            super.notifyDataSetChanged();
        }
    }

    /**
     * Holder for one grid cell. It inflates the given layout, finds the cell views, and forwards
     * clicks to the listener as onItemClick calls.
     */
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        AdapterView.OnItemClickListener mClickListener;
        CropCenterAndRotateImageView mImage;
        ImageView mItemIcon;
        CheckableView mSelectedForeground;
        View mVideoTypeArea;
        @Nullable
        TextView mMetadata;
        Thumbnail mThumbnail;

        public ThumbnailViewHolder(ViewGroup parent, @LayoutRes int layoutId, AdapterView.OnItemClickListener clickListener) {
            super(((LayoutInflater) (parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
                    .inflate(
                            layoutId,
                            parent,
                            false
                    )
            );

            this.mClickListener = clickListener;
            itemView.setOnClickListener(this);

            mImage = (CropCenterAndRotateImageView) (itemView.findViewById(R.id.image));
            mImage.dontHandleDetachFromWindow();
            mSelectedForeground = (CheckableView) itemView.findViewById(R.id.selected_foreground);
            mItemIcon = (ImageView) itemView.findViewById(R.id.item_icon);
            // The item icon and the metadata text are optional in the cell layout, so both may be
            // missing.
            if (mItemIcon != null) {
                mItemIcon.setImageDrawable(VectorDrawableCompat.create(parent.getResources(),
                        R.drawable.ic_item_icon, null)
                );
            }
            mMetadata = (TextView) itemView.findViewById(R.id.metadata);
            LOG.d("metadata view : " + mMetadata);
            mVideoTypeArea = itemView.findViewById(R.id.video_type_area);
        }

        @Override
        public void onClick(View v) {
            // Passes null as the parent AdapterView, and NO_POSITION when the holder is unbound,
            // which onItemClick checks for.
            mClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
        }

        public AdapterView.OnItemClickListener getClickListener() {
            return mClickListener;
        }

        public CropCenterAndRotateImageView getImage() {
            return mImage;
        }

        public ImageView getItemIcon() {
            return mItemIcon;
        }

        public CheckableView getSelectedForeground() {
            return mSelectedForeground;
        }

        public View getVideoTypeArea() {
            return mVideoTypeArea;
        }

        @Nullable
        public TextView getMetadata() {
            return mMetadata;
        }

        public Thumbnail getThumbnail() {
            return mThumbnail;
        }
    }
}
