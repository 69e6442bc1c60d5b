/*
 * Configures the share-media base with the take-new-photo label and a MIME type matching any
 * image.
 */
package com.zenteno.artisto.fragment;

import com.smaper.artisto.R;

public class ImagePickFragment extends AbstractShareMediaFragment {

    @Override
    protected int getShareLabelRes() {
        return R.string.take_new_photo;
    }

    @Override
    protected String getShareMimeType() {
        return "image/*";
    }
}
