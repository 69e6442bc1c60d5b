/*
 * A media picker set up for videos: it passes the flags true and false to the gallery parameters
 * and shows the video selection title.
 */
package com.zenteno.artisto.app;

import com.smaper.artisto.R;

import ru.pelraro.filemanager.GalleryBaseFragment;

public class VideoPickerActivity extends MediaPickerActivity {

    @Override
    public GalleryBaseFragment.GalleryParams createGalleryParams() {
        return new GalleryBaseFragment.GalleryParams(true, false);
    }

    @Override
    public int getTitleResId() {
        return R.string.gallery_browser_select_title_video;
    }
}
