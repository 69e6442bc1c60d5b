/*
 * Applies a server-side filter to a media file by chaining commands: apply, then repeated status
 * polls, then a download. onExecuteCommand runs each command through the group and looks at its
 * status to queue the next step or to set the group result. Subclasses supply the upload, apply
 * and status commands. Every addition goes through addCommand, so cancellation stops the chain.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.cmd.StatusUtils;
import com.zenteno.artisto.content.FilterTask;

import java.io.File;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs apply, poll, download as a chain. Each finished command decides which one is queued next.
 * An unknown file id, or the first failed status, leads to a new upload.
 */
@LogConfig(logLevel = Level.D, logTag = "ApplyFilterCmdBase")
public abstract class ApplyFilterCmdBase<T extends UploadMediaCommandBase>
        extends CommandGroup {

    private static final Log LOG = Log.getLog(ApplyFilterCmdBase.class);

    private final Context mContext;

    @NonNull
    private FilterTask.Params mParams;

    /**
     * Set on the first failed poll and never cleared, so a failed status triggers at most one
     * extra upload per group.
     */
    private boolean mUploadedAfterFailure;

    public ApplyFilterCmdBase(Context context, @NonNull FilterTask.Params baseParams) {
        mContext = context;
        mParams = baseParams;
        // The first apply uses the caller's params as given; later applies take a file id from a
        // fresh upload.
        addCommand(createApplyFilterCommand(mParams.getFilterParams()));
    }

    @NonNull
    public FilterTask.Params getBaseParams() {
        return mParams;
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd) {
        // The command runs first, and its status is returned unchanged after the next step is
        // chosen.
        T res = super.onExecuteCommand(cmd);
        LOG.d("Filter : " + mParams);

        if (cmd instanceof BaseApplyFilterCommand) {
            if (StatusUtils.statusOK(res)) {
                addCommand(createFilterStatusCommand());
                LOG.d("statusOK");
            } else if (StatusUtils.statusALREARY_IN_PROGRESS(res)) {
                addCommand(createFilterStatusCommand());
                LOG.d("statusALREARY_IN_PROGRESS");
            } else if (StatusUtils.statusID_NOT_FOUND(res)) {
                addUploadMediaCmd();
                setResult(res);
            } else {
                setResult(res);
            }
        } else if (cmd instanceof ArtistoUploadMediaCommand && StatusUtils.statusOK(res)) {
            // A successful upload carries the new file id as a String, which is paired with the
            // original filter params for a new apply.
            String fileId = (String) ((CommandStatus) res).getData();
            addCommand(createApplyFilterCommand(new BaseApplyFilterCommand.Params(fileId, mParams.getFilterParams())));
        } else if (cmd instanceof BaseFilterStatusCommand) {
            if (StatusUtils.statusOK(res)) {
                BaseFilterStatusCommand.Result result = (BaseFilterStatusCommand.Result) ((CommandStatus<?>) res).getData();
                if (result.isReady()) {
                    addCommand(getDownloadMediaCmd(result));
                } else if (!isCancelled()) {
                    sleepInternal();
                    addCommand(createFilterStatusCommand());
                }
            } else if (StatusUtils.statusID_NOT_FOUND(res)) {
                setResult(res);
            } else if (StatusUtils.statusFAILED(res)) {
                // The first failed status uploads the source again, and that upload leads to a new apply.
                // A later failed status ends the chain with this status.
                if (!mUploadedAfterFailure) {
                    mUploadedAfterFailure = true;
                    addUploadMediaCmd();
                } else {
                    setResult(res);
                }
            }
        } else if (cmd instanceof DownloadFileCommand) {
            if (StatusUtils.statusOK(res)) {
                File file = (File) ((CommandStatus<?>) res).getData();
                MoveFileCommand.FileAndUri fileAndUri
                        = new MoveFileCommand.FileAndUri(file, FileProvider.getUriForFile(getContext(), "com.smaper.artisto.fileprovider", file));
                setResult(new CommandStatus.OK<>(fileAndUri));
            } else {
                setResult(res);
            }
        }
        return res;
    }

    private void addUploadMediaCmd() {
        addCommand(createUploadCommand());
    }

    protected abstract T createUploadCommand();

    protected abstract BaseApplyFilterCommand createApplyFilterCommand(BaseApplyFilterCommand.Params params);

    protected abstract BaseFilterStatusCommand createFilterStatusCommand();

    private Command<?, ?> getDownloadMediaCmd(BaseFilterStatusCommand.Result result) {
        // The server's relative URL is split on "/" and each segment is appended, already encoded,
        // to the API host's base URL; for example, "res/42/out.jpg" adds three path segments.
        String[] temp = (result.getUrl().split("/"));
        Api api = Api.ARTISTO;
        Uri.Builder builder = api.getApiFactory().getApiHostProvider(getContext().getApplicationContext()).getUrlBuilder();
        for (String temp1 : temp) {
            builder.appendEncodedPath(temp1);
        }
        String url = builder.build().toString();
        return new DownloadFileCommand(getContext(), url, mParams.getDestination());
    }

    private void sleepInternal() {
        try {
            // An interrupt is printed and swallowed, so the next poll is queued without the full
            // wait.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addCommand(Command<?, ?> cmd) {
        // Once the group is cancelled, every new command is dropped, which ends any pending
        // upload, apply, poll or download.
        if (!isCancelled()) {
            super.addCommand(cmd);
        }
    }

    public Context getContext() {
        return mContext;
    }
}
