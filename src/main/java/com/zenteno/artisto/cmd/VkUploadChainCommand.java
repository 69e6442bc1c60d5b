/*
 * Runs a VK upload as a CommandGroup whose steps are added one at a time. The constructor stores
 * the context and params and then calls startUpload, which subclasses override to queue a
 * different first step. In this class any non-OK status from the params step ends the chain as the
 * group result.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;

import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;
import com.zenteno.artisto.cmd.net.VkUploadMediaCommand;
import com.zenteno.artisto.cmd.net.VkUploadVideoCommand;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Represents the video upload chain to VK.
 */
public class VkUploadChainCommand<P extends VkGetVideoUploadParamsCommand.Params> extends CommandGroup {

    private final Context appContext;

    private final P params;

    public VkUploadChainCommand(Context appContext, P params) {
        this.appContext = appContext;
        this.params = params;
        // Called last, so an override can already read getAppContext and getParams. Fields
        // declared in a subclass are still unset at this point.
        startUpload();
    }

    public Context getAppContext() {
        return appContext;
    }

    public P getParams() {
        return params;
    }

    protected void startUpload(){
        addCommand(new VkGetVideoUploadParamsCommand(params));
    }


    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T status = super.onExecuteCommand(command);
        // Two steps: fetch upload params, then upload. The group result is set when a
        // VkUploadVideoCommand finishes.
        if (command instanceof VkGetVideoUploadParamsCommand) {
            onVideoUrlReceived(status);
        } else if (command instanceof VkUploadVideoCommand) {
            setResult(status);
        }
        return status;
    }

    private <T> void onVideoUrlReceived(T status) {
        if (BaseCmd.statusOK(status)) {
            final VkGetVideoUploadParamsCommand.Result data = ((CommandStatus<VkGetVideoUploadParamsCommand.Result>) status).getData();
            // The owner and video ids from the params step go with the local file path into the
            // upload command.
            addCommand(new VkUploadVideoCommand(appContext, new VkUploadMediaCommand.Params(params.getFile().getAbsolutePath(), data.getUrl(), data.getOwnerId(), data.getVideoId())));
        } else {
            setResult(status);
        }
    }
}
