/*
 * Browses gallery folders for the media picker, titling the action bar from the host
 * MediaPickerActivity. Folder loading only starts when write access to external storage is
 * granted; otherwise a short toast is shown and the host activity is finished.
 */
package com.zenteno.artisto.fragment;

import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.MediaPickerActivity;
import com.zenteno.artisto.content.Permission;

import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.filemanager.GalleryBrowserFoldersFragment;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ArtistoGalleryFoldersFragment", logLevel = Level.D)
public class GalleryFoldersFragment extends GalleryBrowserFoldersFragment {

    private static final Log log = Log.getLog(GalleryFoldersFragment.class);

    /**
     * Builds the fragment with arguments made by the base class's createArgs from the given
     * gallery params.
     */
    public static GalleryBrowserFoldersFragment newInstance(GalleryBaseFragment.GalleryParams params) {
        GalleryBrowserFoldersFragment fragment = new GalleryFoldersFragment();
        fragment.setArguments(createArgs(params));
        return fragment;
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // The host must be a MediaPickerActivity, which supplies the title resource.
        final MediaPickerActivity activity = (MediaPickerActivity) getActivity();
        activity.getSupportActionBar().setTitle(activity.getTitleResId());
    }

    @Override
    protected void initLoaders() {
        // This check runs each time the base class starts its loaders, so losing the permission
        // later also closes the picker.
        if(Permission.WRITE_EXTERNAL_STORAGE.isGranted(getContext())) {
            super.initLoaders();
        } else {
            Toast.makeText(getContext(), R.string.storage_permission_required, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
