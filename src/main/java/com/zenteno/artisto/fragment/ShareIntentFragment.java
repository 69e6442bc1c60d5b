/*
 * Base fragment that reads its title and share intent from the host AbstractArtistoActivity, whose
 * type every cast here requires.
 */
package com.zenteno.artisto.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenteno.artisto.app.AbstractArtistoActivity;

public class ShareIntentFragment extends Fragment {

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public String getActivityTitle() {
        return ((AbstractArtistoActivity) getActivity()).getMediaMode();
    }

    protected Intent getActivityIntent() {
        return ((AbstractArtistoActivity) getActivity()).createShareIntent();
    }

    protected Intent buildShareIntent(Intent intent) {
        final Intent activityIntent = getActivityIntent();
        // Copies the type and extras of the activity's share intent onto the given intent and
        // limits it to the com.smaper.artisto package.
        intent.setType(activityIntent.getType())
                .putExtras(activityIntent.getExtras())
                .setPackage("com.smaper.artisto");
        return intent;
    }
}
