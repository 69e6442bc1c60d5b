/*
 * Turns the VK chain into a four-step photo upload: get a photo upload URL, upload the photo, save
 * it as a wall photo, then post it to the wall with the params' filter. startUpload replaces the
 * base class's first step. onExecuteCommand adds each next step only when the previous status is
 * OK; otherwise that status becomes the group result. The wall-post status is the final result.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;

import com.zenteno.artisto.cmd.net.VkGetPhotoUploadUrlCommand;
import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;
import com.zenteno.artisto.cmd.net.VkSaveWallPhotoCommand;
import com.zenteno.artisto.cmd.net.VkUploadMediaCommand;
import com.zenteno.artisto.cmd.net.VkUploadPhotoCommand;
import com.zenteno.artisto.cmd.net.VkWallPostPhotoCommand;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class VkPhotoUploadChainCommand extends VkUploadChainCommand<VkGetVideoUploadParamsCommand.Params> {

    public VkPhotoUploadChainCommand(Context appContext, VkGetVideoUploadParamsCommand.Params params) {
        super(appContext, params);
    }

    @Override
    protected void startUpload() {
        // Runs from the base constructor, before this class's own constructor body. It uses only
        // getAppContext, which the base has already set by then.
        addCommand(new VkGetPhotoUploadUrlCommand(getAppContext(), new Object()));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T status = super.onExecuteCommand(command);
        if (command instanceof VkGetPhotoUploadUrlCommand) {
            uploadPhoto(status);
        } else if (command instanceof VkUploadMediaCommand) {
            saveWallPhoto(status);
        } else if (command instanceof VkSaveWallPhotoCommand) {
            onVideoUrlReceived(status);
        } else if (command instanceof VkWallPostPhotoCommand) {
            setResult(status);
        }
        return status;
    }

    /**
     * Handles the VkSaveWallPhotoCommand result. Its owner and photo ids, plus the filter from the
     * chain's params, form the wall-post params.
     */
    private <T> void onVideoUrlReceived(T status) {
        if (BaseCmd.statusOK(status)) {
            final VkSaveWallPhotoCommand.Result data = ((CommandStatus<VkSaveWallPhotoCommand.Result>) status).getData();
            final VkWallPostPhotoCommand.Params params = new VkWallPostPhotoCommand.Params(data.getOwnerId(), data.getPhotoId(), getParams().getFilter());
            addCommand(new VkWallPostPhotoCommand(getAppContext(), params));
        } else {
            setResult(status);
        }
    }

    private <T> void saveWallPhoto(T status) {
        if (BaseCmd.statusOK(status)) {
            final VkUploadPhotoCommand.Result data = ((CommandStatus<VkUploadPhotoCommand.Result>) status).getData();
            // All five values from the upload response are passed on to the save step.
            final VkSaveWallPhotoCommand.Params params = new VkSaveWallPhotoCommand.Params(data.getOwnerId(), data.getPhoto(), data.getServerId(), data.getHash(), data.getPhotoId());
            addCommand(new VkSaveWallPhotoCommand(getAppContext(), params));
        } else {
            setResult(status);
        }
    }

    private <T> void uploadPhoto(T status) {
        if (BaseCmd.statusOK(status)) {
            final VkGetPhotoUploadUrlCommand.Result data = ((CommandStatus<VkGetPhotoUploadUrlCommand.Result>) status).getData();
            // The local file path comes from the chain's params; the upload URL and the owner and
            // album ids come from the URL step.
            addCommand(new VkUploadPhotoCommand(getAppContext(), new VkUploadMediaCommand.Params(getParams().getFile().getAbsolutePath(), data.getUploadUrl(), data.getOwnerId(), data.getAlbumId())));
        } else {
            setResult(status);
        }

    }
}
