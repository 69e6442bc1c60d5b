package com.zenteno.artisto.fragment;

import com.zenteno.artisto.video.internal.Camera2VideoFragment;

/**
 * Makes the video capture fragment that the camera screen hosts.
 */
public final class CameraFragmentFactory {

    private CameraFragmentFactory() {
    }

    public static BaseCameraFragment newInstance() {
        return new Camera2VideoFragment();
    }
}
