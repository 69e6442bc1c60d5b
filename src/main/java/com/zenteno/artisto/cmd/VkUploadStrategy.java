/*
 * Picks which VK upload chain to build for a set of upload params. The video strategy creates the
 * base VkUploadChainCommand and the photo strategy creates VkPhotoUploadChainCommand. Both pass
 * the application context of the given context into the chain, and both chains use the same params
 * type.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;

import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;

public abstract class VkUploadStrategy {

    private final VkGetVideoUploadParamsCommand.Params params;

    protected VkUploadStrategy(VkGetVideoUploadParamsCommand.Params params) {
        this.params = params;
    }

    public VkGetVideoUploadParamsCommand.Params getParams() {
        return params;
    }

    public abstract VkUploadChainCommand createUploadCommand(Context appContext);

    public static final class VkVideoUploadStrategy extends VkUploadStrategy {

        public VkVideoUploadStrategy(VkGetVideoUploadParamsCommand.Params params) {
            super(params);
        }

        @Override
        public VkUploadChainCommand createUploadCommand(Context appContext) {
            // Using the application context keeps the chain from holding on to the caller's
            // Context, such as an Activity.
            return new VkUploadChainCommand<>(appContext.getApplicationContext(), this.getParams());
        }
    }

    public static final class VkPhotoUploadStrategy extends VkUploadStrategy {
        public VkPhotoUploadStrategy(VkGetVideoUploadParamsCommand.Params params) {
            super(params);
        }

        @Override
        public VkUploadChainCommand createUploadCommand(Context appContext) {
            return new VkPhotoUploadChainCommand(appContext.getApplicationContext(), this.getParams());
        }
    }
}
