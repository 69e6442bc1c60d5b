/*
 * Picker screen that gives the gallery the flags false and true and uses the gallery select-title
 * string resource as its title.
 */
package com.zenteno.artisto.app;

import com.smaper.artisto.R;

import ru.pelraro.filemanager.GalleryBaseFragment;

public class PhotoPickerActivity extends MediaPickerActivity {

    @Override
    public GalleryBaseFragment.GalleryParams createGalleryParams() {
        return new GalleryBaseFragment.GalleryParams(false, true);
    }

    @Override
    public int getTitleResId() {
        return R.string.gallery_browser_select_title;
    }
}
