/*
 * Lets the user walk the device's storage locations and either pick a folder or pick files, then
 * returns the choice to the caller in the result intent. Two parallel lists back a breadcrumb
 * spinner in the toolbar: mFullFolderPathes holds absolute paths and mLocalFolderPathes holds the
 * labels shown, matched index for index. Navigation from the back key, the up button or a fragment
 * goes through openSubFolder, which rebuilds both lists in updateDataSet and moves the spinner.
 * The spinner's listener then calls openFolder, which swaps the browsing fragment and sets
 * mActualFolder. "/" stands for the level above the storage roots, and the last folder chosen in
 * each mode is kept in shared preferences.
 */
package ru.pelraro.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.filemanager.camera.FileUtils2;
import ru.pelraro.uikit.animation.ToolbarVisibilityController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.officescan.R;

@LogConfig(logLevel = Level.V, logTag = "ExternalFileBrowserActivity")
public class FileBrowserActivity extends BaseBrowser<String, String> {

    /**
     * Compared only as a plain string. It marks the level above the storage roots in both
     * breadcrumb lists, it is where back leads from a root when there are several storage
     * locations, and it is mapped to the external storage directory when returned as the folder to
     * save to.
     */
    public static final String ALIAS_ROOT_DIRECTORY = "/";
    /**
     * Read once in onCreate. True selects folder picking, with the directory fragment and an
     * EXT_FOLDER_FOR_SAVE result. False selects file picking, with the optional filter passed
     * under EXTRA_FILE_FILTER.
     */
    public static final String EXTRA_ONLY_FOLDER = "extra_only_folder";
    public static final String EXTRA_FILE_FILTER = "extra_file_filter";
    public static final String SAVED_ACTUAL_FOLDER = "saved_actual_folder";

    /**
     * Keys in the FOLDERS_NAMES preferences file; the file-picking mode and the folder-picking
     * mode each remember their own folder.
     */
    private static final String FOLDER_FOR_ATTACHMENT =
            "ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_attachment";
    private static final String FOLDER_FOR_SAVING =
            "ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_saving";
    private static final String FOLDERS_NAMES = "ru_mobmail_filemanager_browser_folders_names";
    /**
     * Index 0, so both breadcrumb lists can be filled by inserting at the front.
     */
    private static final int START_POSITION_FOR_ADD = 0;
    private ActionBar mActionBar;
    private FolderListAdapter mAdapter;
    private boolean mOnlyFolders;
    private int mSpinnerHeaderItemId;
    private int mSpinnerDropDownFolderItemId;
    private Spinner mSpinner;
    private String mFolderForAttachment;
    private String mFolderForSaving;
    private String mActualFolder;
    /**
     * Runs at construction, before onCreate; updateDataSet re-reads the map on every rebuild, so
     * storage added or removed later is picked up.
     */
    private Map<String, File> mAllStorageLocations = FileUtils2.getAllStorageLocations();
    /**
     * Defaults to the location under the "sdCard" key; updateDataSet replaces it with the root
     * that contains the folder being shown.
     */
    private String mRootDirectory = mAllStorageLocations.get("sdCard").getAbsolutePath();

    private static final Log LOG = Log.getLog(FileBrowserActivity.class);

    /**
     * Spinner labels, matched index for index with mFullFolderPathes. Both lists are final and
     * changed in place because the adapter is built over this very list object.
     */
    private final List<String> mLocalFolderPathes = new ArrayList<String>();
    /**
     * One absolute path, or "/", per spinner position; most entries are inserted at the front,
     * which a LinkedList does without shifting.
     */
    private final List<String> mFullFolderPathes = new LinkedList<>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the current path is saved. On restore, the fragment manager brings back the
        // fragment and initActionBar rebuilds the breadcrumbs from this path.
        outState.putString(SAVED_ACTUAL_FOLDER, mActualFolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme attributes are read before any view is built, so a theme lacking the spinner
        // layouts fails at once.
        initAttributes();
        setContentView(R.layout.officescan_file_browser_activity);
        Bundle args = getIntent().getExtras();
        mOnlyFolders = args.getBoolean(EXTRA_ONLY_FOLDER);
        // Must follow mOnlyFolders, since the check that a remembered folder still exists is
        // applied per mode.
        setStartNamesFolders();
        if (savedInstanceState == null) {
            // A fresh launch always starts at the "/" level; on a restore no fragment is added
            // here.
            mActualFolder = ALIAS_ROOT_DIRECTORY;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (mOnlyFolders) {
                transaction.add(R.id.fragmentContainerId, ExternalDirectoryBrowserFragment.newInstance(mActualFolder));
            } else {
                FileFilter fileFilter = getFileFilter();
                transaction.add(R.id.fragmentContainerId, ExternalFileBrowserFragment.newInstance(mActualFolder, fileFilter));
            }
            transaction.commit();
        } else {
            mActualFolder = savedInstanceState.getString(SAVED_ACTUAL_FOLDER);
        }
        // initActionBar builds the breadcrumbs from mActualFolder, so it must run after
        // mActualFolder is set in either branch.
        initBottomBar();
        initActionBar();
    }

    private FileFilter getFileFilter() {
        // The caller passes the filter as a Serializable extra; it is null when none was sent, and
        // it is read again on every folder change.
        return (FileFilter) getIntent().getSerializableExtra(EXTRA_FILE_FILTER);
    }

    private void initAttributes() {
        TypedArray a = null;
        try {
            a = getTheme().obtainStyledAttributes(null, R.styleable.GalleryStyleable, 0, 0);
            mSpinnerHeaderItemId = a.getResourceId(R.styleable.GalleryStyleable_FileBrowserSpinnerHeaderItem, 0);
            // A missing attribute reads as 0 and is turned into a RuntimeException, so the
            // activity fails in onCreate rather than showing an unusable spinner.
            if (mSpinnerHeaderItemId == 0) {
                throw new RuntimeException("FileBrowserSpinnerHeaderItem not specified!");
            }
            mSpinnerDropDownFolderItemId = a.getResourceId(R.styleable.GalleryStyleable_FileBrowserSpinnerDropDownFolderItem, 0);
            if (mSpinnerDropDownFolderItemId == 0) {
                throw new RuntimeException("FileBrowserSpinnerDropDownFolderItem not specified!");
            }
        } finally {
            if (a != null) {
                // The finally block recycles the TypedArray even when one of the checks above
                // throws.
                a.recycle();
            }
        }
    }

    private void initActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);

        // The lists are built before the adapter wraps mLocalFolderPathes, so the spinner's first
        // selection can be looked up.
        updateDataSet(mActualFolder);
        mAdapter = new FolderListAdapter(this, mSpinnerHeaderItemId, mLocalFolderPathes, mSpinnerDropDownFolderItemId);
        setSpinner();
    }

    @SuppressLint("NewApi")
    private void setSpinner() {
        View v = LayoutInflater.from(this).inflate(R.layout.officescan_customized_title_main, null);
        mSpinner =(Spinner) v.findViewById(R.id.folderNameSpinner);
        mSpinner.setAdapter(mAdapter);
        // If the listener fires for this initial selection, openFolder ignores it because the path
        // equals mActualFolder.
        mSpinner.setSelection(getPositionAtFile(mActualFolder));
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the position to its absolute path. Picking an earlier crumb opens that
                // ancestor, and updateDataSet then drops the deeper entries.
                openFolder(getDirectoryNameAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mActionBar.setCustomView(v, params);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    private void updateNavigationIcon() {
        // Back arrow while there is a crumb to go up to. With a single entry, back ends the
        // activity, so the close icon is shown instead.
        if (mLocalFolderPathes.size() > 1) {
            mActionBar.setHomeAsUpIndicator(R.drawable.officescan_ic_navigation_back);
        } else {
            mActionBar.setHomeAsUpIndicator(R.drawable.officescan_ic_close);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            handleBackButton();
        } else if (item.getItemId() == R.id.done) {
            handleAcceptButton();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void handleBackButton() {
        // Since && binds tighter than ||: with one storage location, back at that root or at "/"
        // cancels. With several, back from a root goes to "/", and back at "/" cancels.
        if (mActualFolder.equals(mRootDirectory) && mAllStorageLocations.size() == 1
                || mActualFolder.equals(ALIAS_ROOT_DIRECTORY)) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else if (mActualFolder.equals(mRootDirectory)) {
            openSubFolder(ALIAS_ROOT_DIRECTORY);
        } else {
            // Deeper folders go to their parent on disk, e.g. /storage/emulated/0/DCIM goes to
            // /storage/emulated/0.
            openSubFolder(new File(mActualFolder).getParent());
        }
    }

    private void handleAcceptButton() {
        // Nothing is written until apply, which runs only after the mode's branch has put its
        // value.
        SharedPreferences.Editor editor = getSharedPreferences(FOLDERS_NAMES, Context.MODE_PRIVATE).edit();
        Intent intent = new Intent();
        if (mOnlyFolders) {
            // Folder mode returns one path and remembers mFolderForSaving for the next launch.
            intent.putExtra("EXT_FOLDER_FOR_SAVE", getResultFolder());
            editor.putString(FOLDER_FOR_SAVING, mFolderForSaving);
        } else {
            // File mode returns selectedFiles as a string ArrayList; GalleryActivity puts a
            // HashSet under the same key.
            intent.putStringArrayListExtra("EXT_FILE_SET", selectedFiles);
            editor.putString(FOLDER_FOR_ATTACHMENT, mFolderForAttachment);
        }
        editor.apply();
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean isRootFolder(){
        return mFolderForSaving.equals(ALIAS_ROOT_DIRECTORY);
    }

    private String getResultFolder(){
        // "/" is not a real folder, so the external storage directory is returned in its place.
        return isRootFolder()
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : mFolderForSaving;
    }

    @Override
    public void onBackPressed() {
        handleBackButton();
    }

    private void setStartNamesFolders() {
        SharedPreferences prefs = getSharedPreferences(FOLDERS_NAMES, Context.MODE_PRIVATE);
        // A remembered folder that no longer exists is dropped, but only in the mode that uses it;
        // the other mode's value is kept as stored.
        mFolderForAttachment = prefs.getString(FOLDER_FOR_ATTACHMENT, null);
        mFolderForSaving = prefs.getString(FOLDER_FOR_SAVING, null);
        if (mFolderForAttachment != null) {
            File mCurrentFolderForAttachment = new File(mFolderForAttachment);
           if (!mCurrentFolderForAttachment.exists() && !mOnlyFolders) {
               mFolderForAttachment = null;
           }
        }
        if (mFolderForSaving != null) {
            File mCurrentFolderForSaving = new File(mFolderForSaving);
            if (!mCurrentFolderForSaving.exists() && mOnlyFolders) {
                mFolderForSaving = null;
            }
        }
    }


    private void openFolder(String path) {
        // Re-selecting the folder already shown does nothing.
        if (!path.equals(mActualFolder)) {
            ToolbarVisibilityController controller = getToolBarAnimator();
            // Brings the top bar back and keeps the bottom bar in its current state.
            controller.showTopAndBottomBar(true, controller.isBottomBarShow());
            // Does nothing when reached from openSubFolder, which has already made this path the
            // last crumb. For a spinner pick of an ancestor, it trims both lists.
            updateDataSet(path);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            onPrepareAnim(transaction);

            if (mOnlyFolders) {
                transaction.replace(R.id.fragmentContainerId, ExternalDirectoryBrowserFragment.newInstance(path));
            } else {
                FileFilter fileFilter = getFileFilter();
                transaction.replace(R.id.fragmentContainerId, ExternalFileBrowserFragment.newInstance(path, fileFilter));
            }
            // Set before commit, because the back handling reads it to find the parent.
            mActualFolder = path;
            transaction.commit();
        }
    }

    protected void onPrepareAnim(FragmentTransaction transaction) {
        transaction.setCustomAnimations(R.anim.officescan_zoom_enter, R.anim.officescan_zoom_exit, R.anim.officescan_zoom_pop_exit, R.anim.officescan_zoom_pop_enter);
    }

    public void updateDataSet(String directoryName) {
        // The lists are rebuilt unless the folder is already the last crumb. Example: with [/,
        // /storage/emulated/0, .../DCIM], opening .../DCIM keeps the lists, while opening
        // /storage/emulated/0 or a subfolder of DCIM rebuilds them from scratch.
        if (mFullFolderPathes.isEmpty() || getPositionAtFile(directoryName) != (mFullFolderPathes.size() - 1)) {
            mFullFolderPathes.clear();
            mLocalFolderPathes.clear();
            mAllStorageLocations = FileUtils2.getAllStorageLocations();
            if (!directoryName.equalsIgnoreCase(ALIAS_ROOT_DIRECTORY)) {
                try {
                    mRootDirectory = getRootDirectory(directoryName);
                    fillFolderPath(directoryName);
                } catch (FolderPathException e) {
                    e.printStackTrace();
                    // For a path outside every storage location, both lists fall back to a single
                    // "/" entry, and the navigation icon is left as it was.
                    resetCurrentDirectory();
                    return;
                }
            } else {
                mFullFolderPathes.add(ALIAS_ROOT_DIRECTORY);
                mLocalFolderPathes.add(ALIAS_ROOT_DIRECTORY);
            }
            updateNavigationIcon();
        }
    }

    private void fillFolderPath(String directoryName) {
        File folderPath = new File(directoryName);
        // Worked: for /storage/emulated/0/DCIM/Camera under root /storage/emulated/0, the
        // remainder /DCIM/Camera gives the tokens DCIM and Camera.
        String tempFile = directoryName.replace(mRootDirectory, "");
        StringTokenizer st = new StringTokenizer(tempFile, File.separator);

        // Labels are appended in token order, from the root down, while absolute paths are
        // inserted at the front as the walker climbs from the deepest folder. Both lists therefore
        // come out root-first: [.../DCIM, .../DCIM/Camera] and [DCIM, Camera].
        addFolderPathItem(directoryName, new FolderPathWalker(mRootDirectory, folderPath, st));

        // With several locations the result is [/, /storage/emulated/0, .../DCIM, .../DCIM/Camera]
        // with labels [/, 0, DCIM, Camera]. With one location there is no separate "/" entry, and
        // the root itself is labelled "/".
        mFullFolderPathes.add(START_POSITION_FOR_ADD, mRootDirectory);
        if (mAllStorageLocations.size() > 1) {
            mFullFolderPathes.add(START_POSITION_FOR_ADD, ALIAS_ROOT_DIRECTORY);
            mLocalFolderPathes.add(START_POSITION_FOR_ADD, new File(mRootDirectory).getName());
        }
        mLocalFolderPathes.add(START_POSITION_FOR_ADD, ALIAS_ROOT_DIRECTORY);
    }

    @Analytics(name = "FileBrowser_Path_Parsing", type = Analytics.Type.ERROR, params = {@Analytics.Param2(getter = "getRootDirectory", name = "root_directory")})
    private void addFolderPathItem(@Analytics.Param2(name = "full_path") String folderName,
                                   @Analytics.Param2(name = "problem_path", evaluatorClass = "ru.pelraro.filemanager.FileBrowserActivity.TokenizerEvaluator") FolderPathWalker walker) {
        // Recurses once per folder below the root, stopping when the tokens run out or the walker
        // reaches the root, whichever comes first.
        if (walker.hasNextElement()) {
            walker.addToPath(mFullFolderPathes, mLocalFolderPathes);
            addFolderPathItem(folderName, walker.toParentFolder());
        }
    }

    /**
     * @return root directory of the storage location of the current folder
     */
    String getRootDirectory() {
        // Named as the getter in the @Analytics annotation on addFolderPathItem.
        return mRootDirectory;
    }

    private void resetCurrentDirectory() {
        // Runs after both lists were cleared, so "/" becomes their only entry. The adapter is
        // refreshed only if it exists, since this can run from initActionBar before the adapter is
        // built.
        mFullFolderPathes.add(ALIAS_ROOT_DIRECTORY);
        mLocalFolderPathes.add(ALIAS_ROOT_DIRECTORY);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private String getRootDirectory(String folder) throws FolderPathException {
        // The first storage location whose absolute path occurs anywhere in the folder string
        // wins, in the map's key order.
        for (String key : mAllStorageLocations.keySet()) {
            File location = mAllStorageLocations.get(key);
            if (folder.contains(location.getAbsolutePath())) {
                return location.getAbsolutePath();
            }
        }

        throw new FolderPathException("Root directory for '" + folder + "' not found. All available storage locations are " + mAllStorageLocations);
    }

    public int getPositionAtFile(String file) {
        // Returns -1 when the path is not a crumb.
        return mFullFolderPathes.indexOf(file);
    }

    public String getDirectoryNameAtPosition(int position) {
        // Spinner positions index this list directly, so it must stay matched with the labels
        // list.
        return mFullFolderPathes.get(position);
    }

    @Override
    public void openSubFolder(String id) {
        // The fragment is not swapped here; moving the spinner to the entry in the rebuilt list
        // lets its listener call openFolder.
        updateDataSet(id);
        mSpinner.setSelection(getPositionAtFile(id));
    }



    /**
     * Walks one path from the deepest folder up to the storage root, while a shared tokenizer
     * supplies the labels from the root downward.
     */
    private static class FolderPathWalker {

        private String mRootDir;
        private File mFolderFile;
        private StringTokenizer mTokenizer;

        FolderPathWalker(String rootDir, File currentFile, StringTokenizer tokenizer) {
            mRootDir = rootDir;
            mFolderFile = currentFile;
            mTokenizer = tokenizer;
        }

        FolderPathWalker toParentFolder() {
            // The new walker shares the same tokenizer, so tokens taken by earlier steps stay
            // consumed.
            return new FolderPathWalker(mRootDir, mFolderFile.getParentFile(), mTokenizer);
        }

        boolean hasNextElement() {
            // Stops when the labels run out or the folder has reached the storage root itself.
            return mTokenizer.hasMoreTokens() && !mFolderFile.getAbsolutePath().equals(mRootDir);
        }

        void addToPath(List<String> fullPathItems, List<String> shortPathItems) {
            // Each path goes to the front of its list and each label to the end, which keeps the
            // two lists matched in opposite walking directions.
            fullPathItems.add(START_POSITION_FOR_ADD, mFolderFile.getAbsolutePath());
            shortPathItems.add(mTokenizer.nextToken());
        }
    }

    private static class FolderPathException extends Exception {
        private static final Log LOG = Log.getLog(FolderPathException.class);

        private FolderPathException() {
        }

        private FolderPathException(String name) {
            super(name);
        }
    }

    @Override
    protected long getSelectedFilesSize() {
        long result = 0;
        // File.length returns 0 for paths that no longer exist, so those add nothing to the total.
        for (String path : selectedFiles) {
            result += new File(path).length();
        }
        return result;
    }

    /**
     * Holds the value that handleAcceptButton saves to preferences.
     */
    void setFolderForAttachment(String mFolderForAttachment) {
        this.mFolderForAttachment = mFolderForAttachment;
    }

    /**
     * Holds the value that handleAcceptButton saves and, in folder mode, returns.
     */
    void setFolderForSaving(String mFolderForSaving) {
        this.mFolderForSaving = mFolderForSaving;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.fragmentContainerId;
    }
}
