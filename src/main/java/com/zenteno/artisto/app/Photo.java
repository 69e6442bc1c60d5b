/*
 * Share screen for still images: it shows the captured file and URI in an ImagePreviewFragment and
 * gives the upload flow a command factory whose strategies are the photo kind of VkUploadStrategy.
 */
package com.zenteno.artisto.app;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;
import com.zenteno.artisto.cmd.VkUploadStrategy;
import com.zenteno.artisto.content.VkUploadCommandFactory;
import com.zenteno.artisto.fragment.ImagePreviewFragment;

public class Photo extends BaseProcessingAndShareActivity {

    @Override
    protected Fragment createSharingFragment() {
        return ImagePreviewFragment.newInstance(getFileAndUri());
    }

    @NonNull
    @Override
    public VkUploadCommandFactory getCommandFactory() {
        // A new stateless factory on each call; it only wraps the given params in a
        // VkPhotoUploadStrategy.
        return new VkUploadCommandFactory() {
            @Override
            public VkUploadStrategy createUploadCommand(final VkGetVideoUploadParamsCommand.Params params) {
                return new VkUploadStrategy.VkPhotoUploadStrategy(params);
            }
        };
    }
}
