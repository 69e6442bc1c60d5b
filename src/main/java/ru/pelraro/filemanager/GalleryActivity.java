/*
 * An abstract gallery picker that shows device media through fragments and returns the selected
 * files to the caller. A fresh start shows the all-media folder in a GalleryMediaFragment; opening
 * a folder replaces it with another media fragment pushed on the back stack. The up button is
 * handed to whichever fragment registered itself through setFragment, and the done button returns
 * the selected files that still exist. Subclasses supply the bitmap cache used by the thumbnail
 * loader and may substitute their own fragments through the onCreate… hooks.
 */
package ru.pelraro.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.filemanager.thumbsource.ThumbnailSourceFactory;
import ru.pelraro.uikit.animation.ToolbarVisibilityController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.officescan.R;

@LogConfig(logLevel = Level.V, logTag = "GalleryBrowserActivity")
public abstract class GalleryActivity extends BaseBrowser<GalleryBrowserFoldersFragment.MediaFolderData, SelectedFileInfo> {

    private static final Log LOG = Log.getLog(GalleryActivity.class);

    private GalleryBaseFragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.officescan_gallery_activity);
        // On recreation the fragment manager restores the fragment, so the initial one is added
        // only on a fresh start.
        if (savedInstanceState == null){
            performInitialOrder();
        }
        initBottomBar();
        initActionBar();
        // Gives the shared thumbnail loader the subclass's cache; getThumbnailSource builds its
        // sources over the same cache.
        AsyncThumbnailLoader.from(getApplicationContext()).setCache(getBitmapCache());
    }

    protected ThumbnailSource getThumbnailSource() {
        return ThumbnailSourceFactory.createSource(getApplicationContext(), getBitmapCache());
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.galleryFragmentContainerId;
    }


    public void initActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The fragments set the up icon; up leads from a folder's media to the folder list.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setFragment(GalleryBaseFragment fragment) {
        mCurrentFragment = fragment;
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
        setResult(RESULT_CANCELED);
        // Only marks the result as cancelled; going back or finishing is left to the registered
        // fragment, and nothing more happens if none is registered.
        if (mCurrentFragment != null) mCurrentFragment.handleBackButton();
    }

    private void handleAcceptButton() {
        Intent intent = new Intent();
        // The set drops duplicate paths, and files deleted since they were selected are left out.
        HashSet<String> fileSet = new HashSet<String>(selectedFiles.size());
        for (SelectedFileInfo fileInfo : selectedFiles) {
            String fileName = fileInfo.getFilePath();
            File file = new File(fileName);
            if (file.exists()) {
                fileSet.add(fileName);
            }
        }
        // The set is sent as a Serializable extra, unlike the ArrayList that FileBrowserActivity
        // puts under the same key, so a receiver must read the matching type.
        intent.putExtra("EXT_FILE_SET", fileSet);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public long getSelectedFilesSize() {
        long result = 0;
        for (SelectedFileInfo fileInfo : selectedFiles) {
            result += new File(fileInfo.getFilePath()).length();
        }
        return result;
    }

    List<SelectedFileInfo> clearAllSelected() {
        // A copy of the old selection is returned, because the list itself is emptied next.
        ArrayList<SelectedFileInfo> newSet = new ArrayList<SelectedFileInfo>(selectedFiles);
        selectedFiles.clear();
        return newSet;
    }

    protected void performInitialOrder() {
        GalleryBrowserFoldersFragment.MediaFolderData allmediaFolderData = GalleryBrowserFoldersFragment.getAllMediaFolder(getApplicationContext());
        GalleryMediaFragment fragment = createMediaFragment(allmediaFolderData);
        // Not added to the back stack, so this start screen is the bottom of the stack.
        replaceFragment(fragment, false);
    }

    @Override
    public void openSubFolder(GalleryBrowserFoldersFragment.MediaFolderData folderToOpenData) {
        // Added to the back stack so back returns to the previous screen. The bars are shown with
        // the bottom flag false, whereas FileBrowserActivity keeps the bottom bar's state.
        replaceFragment(createMediaFragment(folderToOpenData), true);

        ToolbarVisibilityController controller = getToolBarAnimator();
        controller.showTopAndBottomBar(true, false);
    }

    private GalleryMediaFragment createMediaFragment(GalleryBrowserFoldersFragment.MediaFolderData folderToOpenData) {
        GalleryMediaFragment fragment = onCreateGalleryMediaFragment();
        fragment.setActualFolder(folderToOpenData.getFolderData());
        // Display params from the launching intent are forwarded as the fragment's arguments;
        // without them the fragment gets no arguments.
        if (getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") != null) {
            GalleryBaseFragment.GalleryParams params = (GalleryBaseFragment.GalleryParams) getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS");
            Bundle args = new Bundle(1);
            args.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
            fragment.setArguments(args);
        }
        return fragment;
    }


    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        onPrepareAnim(transaction);
        transaction.replace(getFragmentContainerId(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allows the commit even after state was saved, at the cost that the change can be lost if
        // the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    protected void onPrepareAnim(FragmentTransaction transaction) {
        transaction.setCustomAnimations(R.anim.officescan_zoom_enter, R.anim.officescan_zoom_exit, R.anim.officescan_zoom_pop_exit, R.anim.officescan_zoom_pop_enter);
    }

    /**
     * A hook that subclasses override to supply their own media fragment type; it is used for both
     * the start screen and every opened folder.
     */
    protected GalleryMediaFragment onCreateGalleryMediaFragment() {
        return new GalleryMediaFragment();
    }

    /**
     * The cache is shared by the thumbnail loader and the thumbnail sources.
     */
    protected abstract BitmapMemoryCache getBitmapCache();

    protected GalleryBrowserFoldersFragment onCreateGalleryFoldersFragment(GalleryBaseFragment.GalleryParams params) {
        return GalleryBrowserFoldersFragment.newInstance(params);
    }

}
