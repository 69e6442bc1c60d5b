/*
 * A folder picker fragment that lists only the subdirectories of its current folder, sorted by
 * path. When the current folder is "/" and more than one storage location exists, it lists the
 * storage roots themselves instead. The current path lives in mActualFolderForSaving:
 * setActualFolder chooses it, onCreate restores it from saved state, onSaveInstanceState writes it
 * back, and onCreateView passes it to FileBrowserActivity before filling the list. Tapping a
 * directory does not navigate here; it asks the callback to open that subfolder by absolute path.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ExternalDirectoryBrowserFragment")
public class ExternalDirectoryBrowserFragment extends ExternalFileBrowserFragment {

    private static final Log LOG = Log.getLog(ExternalDirectoryBrowserFragment.class);
    /**
     * Absolute path of the folder being listed, or "/" for the list of storage roots; kept under
     * the "current_folder" key across recreation.
     */
    private String mActualFolderForSaving;

    /**
     * Puts the path in the fragment arguments under "extra_folder_path", because arguments survive
     * recreation of the fragment.
     */
    public static ExternalFileBrowserFragment newInstance(String pathToFolder) {
        ExternalFileBrowserFragment fragment = new ExternalDirectoryBrowserFragment();
        Bundle args = new Bundle();
        args.putString("extra_folder_path", pathToFolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mActualFolderForSaving = savedInstanceState.getString("current_folder");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((FileBrowserActivity) getActivity()).setFolderForSaving(mActualFolderForSaving);

        View view = inflater.inflate(R.layout.directory_browser_fragment, container, false);

        initAttributes();

        RecyclerView recyclerView = (RecyclerView) (view.findViewById(R.id.recycler_view));

        setRecyclerView(recyclerView);

        // The adapter starts with no files, and updateFileList fills it a few lines below.
        mAdapter = new FileListCursorAdapter(getActivity(), new File[0]);
        recyclerView.setAdapter(mAdapter);

        initShowRule();

        mEmptyFolderArea = view.findViewById(R.id.empty_folder_area);

        // This reads mActualFolderForSaving, so the path must already be set, either by
        // setActualFolder or from saved state.
        updateFileList();

        return view;
    }

    @Override
    protected void onDirectoryClicked(File model) {
        callback.openSubFolder(model.getAbsolutePath());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("current_folder", mActualFolderForSaving);
    }

    @Override
    protected void setActualFolder(String actualFolder) {
        // Chooses the folder when none is given. With two storages and null, the list starts at
        // "/"; with a single storage and null, it starts at the "sdCard" entry, which must then
        // exist in mAllStorageLocations.
        if (actualFolder == null && mAllStorageLocations.size() > 1) {
            mActualFolderForSaving = "/";
        } else if (actualFolder == null) {
            mActualFolderForSaving = mAllStorageLocations.get("sdCard").getAbsolutePath();
        } else {
            mActualFolderForSaving = actualFolder;
        }
    }

    @Override
    protected void updateFileList() {

        File actualFolder;

        // At "/" with several storages, the roots are shown as they are: unsorted, and without
        // touching the empty-folder area. With one storage, the list falls back to the contents of
        // "sdCard".
        if (mActualFolderForSaving.equalsIgnoreCase("/")) {
            if (mAllStorageLocations.size() > 1) {
                File[] storageList = mAllStorageLocations.values().toArray(new File[mAllStorageLocations.size()]);
                mAdapter.setData(storageList);
                return;
            }
            actualFolder = mAllStorageLocations.get("sdCard");
        } else {
            actualFolder = new File(mActualFolderForSaving);
        }

        File[] fList = getFolderList(actualFolder);
        // listFiles returns null when the path is not a readable directory. Both null and empty
        // show the empty area and return early, so the adapter keeps whatever data it had before.
        if (fList == null || fList.length == 0) {
            mEmptyFolderArea.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyFolderArea.setVisibility(View.GONE);

        // File.compareTo orders abstract pathnames lexicographically, and on Android that is
        // case-sensitive, so "/x/B" sorts before "/x/a".
        Arrays.sort(fList, new Comparator<File>() {
            @Override
            public int compare(File f, File s) {
                return f.compareTo(s);
            }
        });

        mAdapter.setData(fList);
    }

    /**
     * The filter keeps directories only, so regular files never reach the adapter.
     */
    private File[] getFolderList(File file) {
        return file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
    }

    @Override
    public String getActualFolder() {
        return mActualFolderForSaving;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        mAdapter.notifyDataSetChanged();
    }
}
