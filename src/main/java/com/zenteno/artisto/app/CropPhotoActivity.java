/*
 * Shows an OriginImageFragment inside the crop layout's container, which exists only after the
 * content view is set.
 */
package com.zenteno.artisto.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.smaper.artisto.R;
import com.zenteno.artisto.fragment.OriginImageFragment;

public class CropPhotoActivity extends AbstractArtistoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_photo_fragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        OriginImageFragment imageFragment = new OriginImageFragment();
        // Replace removes any fragment the framework restored into the container on recreation;
        // the transaction skips the back stack.
        fragmentManager.beginTransaction().replace(R.id.container, imageFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // With no back stack entry, back finishes the activity.
        super.onBackPressed();
    }
}
