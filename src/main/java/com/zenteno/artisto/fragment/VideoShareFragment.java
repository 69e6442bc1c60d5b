package com.zenteno.artisto.fragment;

import com.smaper.artisto.R;

public class VideoShareFragment extends AbstractShareMediaFragment {
    @Override
    protected int getShareLabelRes() {
        return R.string.video;
    }

    @Override
    protected String getShareMimeType() {
        return "video/*";
    }
}
