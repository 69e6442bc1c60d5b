/*
 * The parent playback fragment with a different layout: arguments, player setup and callbacks all
 * come from PlaybackVideoFragment.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.smaper.artisto.R;

public class PlaybackProcessedVideoFragment extends PlaybackVideoFragment {

    private View contentView;


    public static PlaybackProcessedVideoFragment newProcessedInstance(String uri, boolean allowRetry, Bundle params) {
        return attachArguments(new PlaybackProcessedVideoFragment(), uri, allowRetry, params);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onViewCreated still runs on this view, so this layout must contain the
        // playbackView, next_btn, top_decor and bottom_decor ids.
        contentView = inflater.inflate(R.layout.playback_processed_video_fragment, null);
        return contentView;
    }
}
