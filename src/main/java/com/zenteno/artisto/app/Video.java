/*
 * Shows a processed video for sharing. The content fragment is a playback fragment built from the
 * processed result's file, turned into a file Uri string and passed together with the launching
 * intent's extras. The screen uses the video processing-and-share layout. Uploads go through a
 * factory that wraps each set of upload parameters in a video upload command.
 */
package com.zenteno.artisto.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;
import com.zenteno.artisto.content.UploadCommandFactory;
import com.zenteno.artisto.fragment.PlaybackVideoFragment;
import com.zenteno.artisto.fragment.PlaybackVideoFragmentCreator;

import java.io.File;

public class Video extends BaseProcessingAndShareActivity {

    private PlaybackVideoFragment createPlaybackFragment(File file) {
        final Bundle arguments = getIntent().getExtras();
        final String fileUri = Uri.fromFile(file).toString();
        return PlaybackVideoFragmentCreator.create(fileUri, arguments);
    }

    @Override
    protected Fragment createContentFragment() {
        return createPlaybackFragment(getProcessedResult().getFile());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.processing_and_share_video_activity;
    }

    @NonNull
    @Override
    public UploadCommandFactory createUploadParamsFactory() {
        return new UploadCommandFactory() {
            @Override
            public com.zenteno.artisto.cmd.VkUploadCommand createCommand(VkGetVideoUploadParamsCommand.Params params) {
                return new com.zenteno.artisto.cmd.VkUploadCommand.VideoCommand(params);
            }
        };
    }

}
