/*
 * Playback screen for an already processed video. It only supplies its own layout, and newInstance
 * attaches the path and extra params through putArguments.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;

import com.smaper.artisto.R;

public class ProcessedVideoFragment extends PlaybackVideoFragment {

    public static ProcessedVideoFragment newInstance(final String path, final Bundle params) {
        return putArguments(new ProcessedVideoFragment(), path, params);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.playback_processed_video_fragment;
    }
}
