/*
 * Filter screen that hands its FiltersActivity base a new MediaUploadFragment as the filter strip.
 */
package com.zenteno.artisto.app;

import com.zenteno.artisto.fragment.HorizontalRecyclerFragment;
import com.zenteno.artisto.fragment.MediaUploadFragment;

public class PhotoFiltersActivity extends FiltersActivity {

    @Override
    protected HorizontalRecyclerFragment createFilterFragment() {
        return new MediaUploadFragment();
    }
}
