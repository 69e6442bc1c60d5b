/*
 * Shows the contents of one folder in a RecyclerView, directories first and then files, and lets
 * the user select files through the host FileBrowserActivity. That activity is taken as both
 * folder-navigation and selection callback in onAttach. onCreate fixes the current folder,
 * onCreateView builds the list and fills it through updateFileList, and onResume/onPause register
 * and remove the scroll rule and animation listener with the activity. Item offsets follow the
 * toolbar and bottom bar heights, and are recomputed on every animation frame the activity
 * reports. The adapter keeps its own copy of the listed files and asks the activity whether each
 * path is selected.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import ru.pelraro.filemanager.camera.FileUtils2;
import ru.pelraro.filemanager.cursor.IconTypeResolver;
import ru.pelraro.uikit.animation.ToolbarAnimationController;
import ru.pelraro.uikit.animation.ToolbarVisibilityController;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.uikit.view.CheckableLinearLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ExternalFileBrowserFragment")
public class ExternalFileBrowserFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

    private static final Log LOG = Log.getLog(ExternalFileBrowserFragment.class);

    private static final String DATE_LAST_MODIFICATION_FORMAT = "dd MMM yyyy, HH:mm";

    public static final String EXTRA_FILE_FILTER = "extra_file_filter";
    public static final String EXTRA_FOLDER_PATH = "extra_folder_path";
    public static final String SAVED_FIRST_VISIBILE_POSITION = "first_visibile_position";

    /**
     * Storage roots by name; when there is more than one, the pseudo-folder "/" lists them instead
     * of a real directory.
     */
    protected final Map<String, File> mAllStorageLocations = FileUtils2.getAllStorageLocations();
    protected SubFolderListener<String> callback;
    protected FileSelectionCallback<String> selectionCallback;

    protected static final String CURRENT_FOLDER = "current_folder";

    private FileFilter mFileFilter;
    private ItemOffsetDecoration mItemDecorator;

    private int mDirectoryItemLayoutId;
    private int mFileItemLayoutId;

    private LinearLayoutManager mLayoutManager;
    private String mActualFolderForAttachment;
    protected View mEmptyFolderArea;
    protected FileListCursorAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private ToolbarVisibilityController.HideRule mShowRule;

    /**
     * The filter is put into the arguments by a Serializable cast, so a filter that is not
     * Serializable fails here with a ClassCastException.
     */
    public static ExternalFileBrowserFragment newInstance(String folderPath, FileFilter fileFilter) {
        ExternalFileBrowserFragment fragment = new ExternalFileBrowserFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FOLDER_PATH, folderPath);
        args.putSerializable(EXTRA_FILE_FILTER, (Serializable) fileFilter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removing and re-adding the same decoration marks the item insets dirty and requests a
     * layout, so the first and last offsets follow the bars' heights on each animation frame.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        mRecyclerView.removeItemDecoration(mItemDecorator);
        mRecyclerView.addItemDecoration(mItemDecorator);
    }

    /**
     * Only passes the path on; the activity decides how the subfolder is opened.
     */
    protected void onDirectoryClicked(final File directory) {
        callback.openSubFolder(directory.getAbsolutePath());
    }

    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
        toSave.putString(CURRENT_FOLDER, mActualFolderForAttachment);
        // Restored in onCreateView, which scrolls back to this position after a configuration
        // change.
        toSave.putInt(SAVED_FIRST_VISIBILE_POSITION, mLayoutManager.findFirstVisibleItemPosition());
    }

    /**
     * Toggle for the select-all button: true means the next click selects every file, false means
     * it deselects every item. Any single-file toggle resets it to true.
     */
    private boolean mSelectedAllFiles = true;

    /**
     * Null picks a default: "/" when there are at least two storage locations, otherwise the path
     * of the "sdCard" location, which must then be present or this throws.
     */
    protected void setActualFolder(String actualFolder) {
        if (actualFolder == null && mAllStorageLocations.size() > 1) {
            mActualFolderForAttachment = "/";
        } else if(actualFolder == null) {
            mActualFolderForAttachment = mAllStorageLocations.get("sdCard").getAbsolutePath();
        } else {
            mActualFolderForAttachment = actualFolder;
        }
    }

    protected void initAttributes() {
        TypedArray array = null;
        try {
            // Reads the item layouts from the theme's FileBrowser attributes; when an attribute is
            // unset the built-in layouts are used.
            array = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.FileBrowser, 0, 0);
            mFileItemLayoutId = array.getResourceId(R.styleable.FileBrowser_fileItemLayout,
                    R.layout.file_browser_file_item);
            mDirectoryItemLayoutId = array.getResourceId(R.styleable.FileBrowser_directoryItemLayout,
                    R.layout.file_browser_directory_item);
        } finally {
            // The TypedArray is recycled in finally, so it is released even if a lookup throws.
            if (array != null) {
                array.recycle();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved folder is read first; when arguments exist, setActualFolder runs afterwards
        // and its value is the one that stays.
        if (savedInstanceState != null) {
            mActualFolderForAttachment = savedInstanceState.getString(CURRENT_FOLDER);
        }

        if (getArguments() != null) {
            setActualFolder(getArguments().getString(EXTRA_FOLDER_PATH));
            mFileFilter = (FileFilter) getArguments().getSerializable(EXTRA_FILE_FILTER);
        } else {
            setActualFolder(null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView, so mAdapter and mShowRule already exist for the listener and
        // the rule below.
        addLayoutListener();
        final FileBrowserActivity activity = (FileBrowserActivity) getActivity();
        activity.getInnerScrollListenerDelegate().addRule(getShowRule());
        activity.addUpdateListener(this);
    }

    protected void addLayoutListener() {
        final View view = getView();
        // One-shot listener: it removes itself on the first pre-draw and refreshes every row once
        // the view is laid out.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                mAdapter.notifyDataSetChanged();

                return true;
            }
        });

        ((BaseBrowser) getActivity()).getToolBarAnimator().resetLayoutListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileBrowserActivity ca = (FileBrowserActivity) getActivity();
        // The activity is told the current folder before any view is built.
        ca.setFolderForAttachment(mActualFolderForAttachment);

        final View view = inflater.inflate(R.layout.file_browser_fragment, container, false);
        // Must run before any view holder is created, because the holders inflate the layout ids
        // read here.
        initAttributes();
        setRecyclerView((RecyclerView) view.findViewById(R.id.file_list));
        mEmptyFolderArea = view.findViewById(R.id.empty_folder_area);

        // Starts empty; updateFileList below supplies the real files.
        mAdapter = new FileListCursorAdapter(getActivity(), new File[0]);
        mRecyclerView.setAdapter(mAdapter);

        if (savedInstanceState != null) {
            int firstVisibileItem = savedInstanceState.getInt(SAVED_FIRST_VISIBILE_POSITION);
            mLayoutManager.scrollToPosition(firstVisibileItem);
        }

        // The rule needs both mLayoutManager and mAdapter, so it is built only after
        // setRecyclerView and the adapter exist.
        initShowRule();
        selectionCallback.setSelectAllListener(mSelectAllListener);
        selectionCallback.updateBottomBar();

        updateFileList();

        return view;
    }

    protected void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mItemDecorator = new ItemOffsetDecoration();
        mRecyclerView.addItemDecoration(mItemDecorator);

        ToolbarVisibilityController.ScrollListenerDelegate delegate
                = ((FileBrowserActivity) getActivity()).getInnerScrollListenerDelegate();
        // Scroll events go to the activity's delegate, which applies its rules, including this
        // fragment's show rule, to hide or show the toolbar.
        mRecyclerView.setOnScrollListener(new ToolbarAnimationController.RecyclerScrollAdapter(getActivity(), delegate));
    }

    protected void initShowRule() {
        mShowRule = new BaseBrowser.ListEdgeHideRule(mLayoutManager, mAdapter);
    }

    /**
     * Top inset of the first row, equal to the toolbar height.
     */
    protected int getFirstItemTopOffset() {
        return ((FileBrowserActivity)getActivity()).getToolbarHeight();
    }

    protected int getLastItemBottomOffset() {
        return ((FileBrowserActivity)getActivity()).getBottomBarHeight();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host activity is rejected at once, because every later callback casts
        // getActivity() to FileBrowserActivity.
        if (!(activity instanceof FileBrowserActivity)) {
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }
        this.callback = (FileBrowserActivity) activity;
        this.selectionCallback = (FileBrowserActivity) activity;
    }

    private View.OnClickListener mSelectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selecting adds only regular files that are not already selected; deselecting sends
            // false for every row, directories included.
            for (int i = 0; i < mRecyclerView.getAdapter().getItemCount(); i++) {
                File fileList = mAdapter.getItem(i);
                if (fileList.isFile() && mSelectedAllFiles &&
                    !selectionCallback.isFileSelected(fileList.getAbsolutePath())) {
                    selectionCallback.fileSelectionChanged(fileList.getAbsolutePath(), true);
                } else if (!mSelectedAllFiles) {
                    selectionCallback.fileSelectionChanged(fileList.getAbsolutePath(), false);
                }
            }
            // Flip the mode: after a select pass the next click deselects, and the other way
            // round.
            mSelectedAllFiles = !mSelectedAllFiles;
            mAdapter.notifyDataSetChanged();
            selectionCallback.updateBottomBar();
        }
    };

    private ToolbarVisibilityController.HideRule getShowRule() {
        return mShowRule;
    }

    @Override
    public void onPause() {
        super.onPause();
        FileBrowserActivity activity = (FileBrowserActivity) getActivity();
        activity.getInnerScrollListenerDelegate().removeRule(getShowRule());
        activity.removeUpdateListener(this);
    }

    /**
     * Folder listing: "/" with several storage roots shows the roots as they are, unsorted and
     * unfiltered, and returns before the empty-area and select-all updates; any other path is
     * listed, filtered and sorted.
     */
    protected void updateFileList() {
        final File folder;
        final File[] listFiles;

        if (mActualFolderForAttachment.equalsIgnoreCase("/")) {
            if (mAllStorageLocations.size() > 1) {
                listFiles = mAllStorageLocations.values().toArray(new File[mAllStorageLocations.size()]);
                mAdapter.setData(listFiles);
                return;
            } else {
                folder = mAllStorageLocations.get("sdCard");
            }
        } else {
            folder = new File(mActualFolderForAttachment);
        }

        if (mFileFilter == null) {
            listFiles = folder.listFiles();
        } else {
            listFiles = folder.listFiles(mFileFilter);
        }

        // listFiles gives null when the path is not a readable directory. In that case and when
        // the folder is empty, the adapter is not updated and keeps its previous data.
        if (listFiles == null || listFiles.length == 0) {
            mEmptyFolderArea.setVisibility(View.VISIBLE);
            selectionCallback.setSelectAllBtnEnable(false);

            return;
        }

        mEmptyFolderArea.setVisibility(View.GONE);

        // directories first, then files, each group in path order
        Arrays.sort(listFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Example: directory "/a/docs" sorts before file "/a/b.txt" even though "b" comes
                // before "d"; two entries of the same kind fall back to File.compareTo on their
                // paths.
                if (lhs.isDirectory() && !rhs.isDirectory()) return -1;
                if (!lhs.isDirectory() && rhs.isDirectory()) return 1;
                return lhs.compareTo(rhs);
            }
        });

        mAdapter.setData(listFiles);

        // Select-all is enabled only if the list holds at least one regular file and the activity
        // allows multiple selection.
        boolean hasMultiselect = ((BaseBrowser) getActivity()).hasMultiSelect();
        boolean containsFiles = containsFiles(listFiles);
        selectionCallback.setSelectAllBtnEnable(containsFiles && hasMultiselect);
    }

    /**
     * Stops at the first regular file; an array of directories only gives false.
     */
    private boolean containsFiles(File[] listFiles) {
        for (File listFile : listFiles) {
            if (listFile.isFile()) {
                return true;
            }
        }
        return false;
    }

    public String getActualFolder() {
        return mActualFolderForAttachment;
    }

    @LogConfig(logLevel = Level.V, logTag = "FileListCursorAdapter")
    protected class FileListCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int FILE_VIEW_TYPE = 0;
        private static final int DIRECTORY_VIEW_TYPE = 1;

        protected final SimpleDateFormat formatter = new SimpleDateFormat(DATE_LAST_MODIFICATION_FORMAT);

        protected LayoutInflater inflater;
        protected File[] folderSnapshot;
        private IconTypeResolver mMimetypeFactory;

        private Context mContext;

        public FileListCursorAdapter(Context context, File[] data) {
            setData(data);
            this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mMimetypeFactory = new IconTypeResolver();
            this.mContext = context;
        }

        public void setData(File[] data) {
            // Copies the array, so later changes to the caller's array do not reach the list; a
            // null array throws here.
            folderSnapshot = Arrays.copyOf(data, data.length);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return folderSnapshot == null? 0 : folderSnapshot.length;
        }

        public File getItem(int position) {
            // Positions past the end give null rather than throwing; a negative position still
            // throws.
            return folderSnapshot != null && folderSnapshot.length > position? folderSnapshot[position] : null;
        }

        @Override
        public long getItemId(int i) {
            return folderSnapshot != null && folderSnapshot.length > i? folderSnapshot[i].hashCode() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two known view types produce a holder; any other type returns null.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case FILE_VIEW_TYPE: {
                    holder = new FileViewHolder(parent);
                    break;
                }
                case DIRECTORY_VIEW_TYPE: {
                    holder = new DirectoryViewHolder(parent);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case FILE_VIEW_TYPE: {
                    onBindFileViewHolder((FileViewHolder)holder, position);
                    break;
                }
                case DIRECTORY_VIEW_TYPE: {
                    onBindDirectoryViewHolder((DirectoryViewHolder)holder, position);
                    break;
                }
            }
        }

        private void onBindFileViewHolder(final FileViewHolder fileViewHolder, final int position) {
            File file = getItem(position);
            String date = formatter.format(file.lastModified());
            fileViewHolder.item = file;
            fileViewHolder.fileName.setText(file.getName());
            // The size text comes from FileUtils2; the date uses the "dd MMM yyyy, HH:mm" pattern
            // in the default locale.
            fileViewHolder.fileSizeAndDate.setText(FileUtils2.getFormattedFileSize(file.length()) + ", " + date);
            // Tapping the icon toggles only the checkbox state; tapping the rest of the row goes
            // through FileViewHolder.onClick.
            fileViewHolder.fileIcon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    checkBoxStateChanged(fileViewHolder, position);
                }
            });

            setFileIcon(fileViewHolder.fileIcon, file);

            // Selection lives in the activity, keyed by absolute path, so rebinding always shows
            // the current state.
            boolean fileChecked = isFileChecked(position);
            fileViewHolder.fileIcon.setChecked(fileChecked);
            fileViewHolder.rootView.setSelected(fileChecked);
            ((CheckableLinearLayout)fileViewHolder.itemView).setChecked(fileChecked);
        }

        private boolean isFileChecked(int position) {
            File file = getItem(position);
            return selectionCallback.isFileSelected(file.getAbsolutePath());
        }

        private void onBindDirectoryViewHolder(DirectoryViewHolder directoryViewHolder, int position) {
            directoryViewHolder.item = getItem(position);
            directoryViewHolder.folderName.setText(directoryViewHolder.item.getName());
        }

        @Override
        public int getItemViewType(int position) {
            // Unlike getItem, there is no range check, and each call queries the file system
            // through isDirectory; a storage root listed under "/" is a directory and gets a
            // directory row.
            return folderSnapshot[position].isDirectory() ? DIRECTORY_VIEW_TYPE : FILE_VIEW_TYPE;
        }

        private void setFileIcon(ImageView iconView, File file) {
            // The extension keeps its dot: "photo.jpg" gives ".jpg" and "a.tar.gz" gives ".gz".
            // Names without a dot (-1) or with only a leading dot such as ".nomedia" (0) get the
            // default icon.
            int lastPoint = file.getName().lastIndexOf(".");
            if (lastPoint > 0) {
                String ext = file.getName().substring(lastPoint);
                iconView.setImageResource(mMimetypeFactory.getFileType(ext, mContext).getRes());
            } else {
                iconView.setImageResource(R.drawable.ic_file_default);
            }
        }

        private class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            CheckableImageView fileIcon;
            TextView fileSizeAndDate;
            TextView fileName;
            View rootView;

            /**
             * Set on every bind; onClick reads it to find the file.
             */
            File item;

            public FileViewHolder(ViewGroup parent) {
                super(inflater.inflate(mFileItemLayoutId, parent, false));
                itemView.setOnClickListener(this);
                rootView = itemView.findViewById(R.id.file_item_root);
                fileIcon = (CheckableImageView) itemView.findViewById(R.id.file_icon);
                fileName = (TextView) itemView.findViewById(R.id.file_name);
                fileSizeAndDate = (TextView) itemView.findViewById(R.id.file_size_and_date);
            }

            @Override
            public void onClick(View view) {
                String absolutePath = item.getAbsolutePath();
                boolean isFileSelected = selectionCallback.isFileSelected(absolutePath);

                selectionCallback.fileSelectionChanged(absolutePath, !isFileSelected);
                // Changing a single file resets select-all to its select mode and redraws every
                // row.
                mSelectedAllFiles = true;
                mAdapter.notifyDataSetChanged();
                selectionCallback.updateBottomBar();
            }
        }

        protected class DirectoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView folderIcon;
            TextView folderName;
            File item;

            public DirectoryViewHolder(ViewGroup parent) {
                super(inflater.inflate(mDirectoryItemLayoutId, parent, false));
                itemView.setOnClickListener(this);
                folderIcon = (ImageView) itemView.findViewById(R.id.folder_icon);
                folderName = (TextView) itemView.findViewById(R.id.folder_name);
            }

            @Override
            public void onClick(View view) {
                onDirectoryClicked(item);
            }
        }

        /**
         * Reverses the current selection of the file at the bound position and updates the icon at
         * once, then refreshes only the row where this holder now sits.
         */
        private void checkBoxStateChanged(FileViewHolder fileViewHolder, int position) {
            if (isFileChecked(position)) {
                fileViewHolder.fileIcon.setChecked(false);
                selectionCallback.fileSelectionChanged(folderSnapshot[position].getAbsolutePath(), false);
            } else {
                fileViewHolder.fileIcon.setChecked(true);
                selectionCallback.fileSelectionChanged(folderSnapshot[position].getAbsolutePath(), true);
            }

            mSelectedAllFiles = true;
            mAdapter.notifyItemChanged(mRecyclerView.getChildAdapterPosition(fileViewHolder.itemView));
            selectionCallback.updateBottomBar();
        }
    }

    private class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // With a single row, the first-item branch wins, so it gets only the top offset and a
            // bottom offset of 0.
            if (isFirstItem(view, parent)) {
                outRect.top = getFirstItemTopOffset();
                outRect.bottom = 0;
            } else if (isLastItem(view, parent)) {
                outRect.top = 0;
                outRect.bottom = getLastItemBottomOffset();
            }
        }

        private boolean isLastItem(View view, RecyclerView parent) {
            // Compares the holder's adapter position with the last index of the current data.
            return parent.getChildViewHolder(view).getAdapterPosition() == parent.getAdapter().getItemCount() - 1;
        }

        private boolean isFirstItem(View view, RecyclerView parent) {
            return parent.getChildViewHolder(view).getAdapterPosition() == 0;
        }
    }
}
