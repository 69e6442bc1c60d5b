/*
 * Runs an Odnoklassniki upload as a CommandGroup of four steps: get an upload URL, upload the
 * file, append sharing parameters, then add to the feed. The constructor queues only the first
 * step. onExecuteCommand adds each later step when the previous one reports OK, building its
 * params from that result. A non-OK status at any step becomes the group result and stops the
 * chain. The feed step's status, OK or not, is always the final result.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;

import com.zenteno.artisto.cmd.net.ExternalApiUploadMediaCommand;
import com.zenteno.artisto.cmd.net.OkAddToFeedCommand;
import com.zenteno.artisto.cmd.net.OkAppendParamsCommand;
import com.zenteno.artisto.cmd.net.OkGetUploadUrlCommand;
import com.zenteno.artisto.cmd.net.OkUploadFileCommand;
import com.zenteno.artisto.content.SaveToOdnoklassnikiFileLoader;

import java.io.File;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Represents the video upload chain to Odnoklassniki.
 */
public class OkUploadChainCommand extends CommandGroup {

    private final Context appContext;

    /**
     * Supplies the file for the URL step and the sharing hashtag for the append-params step.
     */
    private final SaveToOdnoklassnikiFileLoader.SaveParams source;

    public OkUploadChainCommand(Context appContext, SaveToOdnoklassnikiFileLoader.SaveParams source) {
        this.appContext = appContext;
        this.source = source;
        addCommand(new OkGetUploadUrlCommand(appContext, source.getFile()));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        // The base class runs the command first. The status it returns decides which step is
        // queued next and is passed back unchanged.
        T status = super.onExecuteCommand(command);
        if (command instanceof OkGetUploadUrlCommand) {
            if (BaseCmd.statusOK(status)) {
                final OkGetUploadUrlCommand.Result data = ((CommandStatus.OK<OkGetUploadUrlCommand.Result>) status).getData();
                // Upload params come from the URL step's result, not from source, so the file
                // uploaded is the one that step reports.
                final OkUploadFileCommand.Params params = new OkUploadFileCommand.Params(
                        data.getFile().getAbsolutePath(),
                        data.getUploadUrl(),
                        data.getVideoId()
                );
                addCommand(new OkUploadFileCommand(appContext, params));
            } else {
                setResult(status);
            }
        } else if (command instanceof OkUploadFileCommand) {
            if (BaseCmd.statusOK(status)) {
                final OkUploadFileCommand.Result data = ((CommandStatus.OK<OkUploadFileCommand.Result>) status).getData();
                // The upload result is read only for its video id. The URL and file are taken back
                // from the finished command's own params and rebuilt into a URL-step Result for
                // the append step.
                final ExternalApiUploadMediaCommand.Params uploadFileparams = ((OkUploadFileCommand)command).getParams();
                final String uploadUrl = uploadFileparams.getUploadUrl();
                final File file = uploadFileparams.getFile();
                OkGetUploadUrlCommand.Result ongetUrlResult = new OkGetUploadUrlCommand.Result(data.getVideoId(), uploadUrl, file);
                addCommand(new OkAppendParamsCommand(appContext, new OkAppendParamsCommand.Params(source.getSharingHashTag(), ongetUrlResult)));
            } else {
                setResult(status);
            }
        } else if (command instanceof OkAppendParamsCommand) {
            if (BaseCmd.statusOK(status)) {
                // The append step's OK data is itself a Params object, handed straight to the feed
                // command.
                final OkAppendParamsCommand.Params addToFeedparams = ((CommandStatus<OkAppendParamsCommand.Params>)status).getData();
                addCommand(new OkAddToFeedCommand(appContext, addToFeedparams));
            } else {
                setResult(status);
            }
        } else if (command instanceof OkAddToFeedCommand) {
            setResult(status);
        }
        return status;
    }
}
