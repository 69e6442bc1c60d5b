/*
 * Runs a server-side filter job as a chain of sub-commands inside one command group. It first asks
 * the server to apply a filter to an already uploaded file id, then polls the filter status until
 * the result is ready, then downloads the finished file. Each finished sub-command returns through
 * onExecuteCommand, which dispatches by command type to a handler that either queues the next step
 * or sets the group result. When the server reports an unknown id or a failed job, the media is
 * uploaded again, up to a retry limit, and the apply step restarts with the new id. Subclasses
 * supply the concrete apply, upload and status commands.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.zenteno.artisto.cmd.net.Api;
import com.zenteno.artisto.cmd.net.ArtistoUploadMediaCommand;
import com.zenteno.artisto.cmd.net.BaseApplyFilterCommand;
import com.zenteno.artisto.cmd.net.BaseFilterStatusCommand;
import com.zenteno.artisto.cmd.net.DownloadFileCommand;
import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;
import com.zenteno.artisto.content.FilterCommandLoader.FilterParams;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ApplyFilterCmdBase")
public abstract class ApplyFilterCmdBase<T extends UploadMediaCommandBase> extends CommandGroup {
    private static final Log LOG = Log.getLog(ApplyFilterCmdBase.class);
    /**
     * Caps queued re-uploads; once mRetryUploadCount reaches 10, an unknown id or failed job
     * leaves the error status as the group result and queues nothing more.
     */
    private static final int RETRY_UPLOAD_LIMIT = 10;
    private final Context mContext;
    @NonNull
    private FilterParams mParams;
    /**
     * Server id of the file being filtered; it starts as the id from the params and is replaced by
     * the id returned from each successful re-upload.
     */
    private String mCurrentFileId;
    private final AtomicInteger mRetryUploadCount;

    public ApplyFilterCmdBase(Context context, @NonNull FilterParams params) {
        mContext = context;
        mParams = params;
        mRetryUploadCount = new AtomicInteger();
        // The apply step is queued here, so it is the first command of the group;
        // createApplyFilterCommand runs before any subclass constructor body, so an override must
        // not depend on subclass fields.
        setCurrentFileId(mParams.getCommandParams().getUploadedFileId());
        addCommand(createApplyFilterCommand(new BaseApplyFilterCommand.Params(getCurrentFileId(),
                mParams.getCommandParams())));
    }

    @NonNull
    public FilterParams getBaseParams() {
        return mParams;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd) {
        // The base group executes the command first; its result is then routed by command type,
        // and results of any other command type pass through without a handler.
        T cmdResult = super.onExecuteCommand(cmd);
        LOG.d("Filter : " + mParams);
        if (cmd instanceof BaseApplyFilterCommand) {
            LOG.d("BaseApplyFilterCommand done : " + cmdResult);
            onApplyFilterCompleted(cmdResult);

        } else if (cmd instanceof ArtistoUploadMediaCommand) {
            LOG.d("ArtistoUploadMediaCommand done : " + cmdResult);
            onUploadFileCompleted((CommandStatus<?>) cmdResult);

        } else if (cmd instanceof BaseFilterStatusCommand) {
            LOG.d("BaseFilterStatusCommand done : " + cmdResult);
            onFilterStatusCompleted((BaseFilterStatusCommand) cmd, cmdResult);

        } else if (cmd instanceof DownloadFileCommand) {
            LOG.d("DownloadFileCommand done : " + cmdResult);
            onDownloadFileCompleted(cmdResult);
        }
        // The sub-command's own result is returned; the group's outcome is recorded separately
        // through setResult in the handlers.
        return cmdResult;
    }

    private <T> void onDownloadFileCompleted(T cmdResult) {
        // On OK the status data is the downloaded File, which is wrapped with a content Uri and
        // returned with the current file id as the group's OK result; any other status becomes the
        // result unchanged.
        if (BaseCmd.statusOK(cmdResult)) {
            File file = (File) ((CommandStatus<?>) cmdResult).getData();
            // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
            // outside the paths configured for this authority.
            Uri uri = FileProvider.getUriForFile(getContext(), "com.smaper.artisto.fileprovider", file);
            MoveFileCommand.FileAndUri fileAndUri = new MoveFileCommand.FileAndUri(file, uri);
            setResult(new CommandStatus.OK<>(new ApplyFilterResult(fileAndUri, getCurrentFileId())));
        } else {
            setResult(cmdResult);
        }
    }

    /**
     * The id is read and written through these synchronized accessors so a value set in one step's
     * handler is visible to later steps.
     */
    private synchronized String getCurrentFileId() {
        return mCurrentFileId;
    }

    private synchronized ApplyFilterCmdBase setCurrentFileId(String fileId) {
        mCurrentFileId = fileId;
        return this;
    }

    private <T> void onFilterStatusCompleted(BaseFilterStatusCommand cmd, T cmdResult) {
        // A ready result queues the download and takes the file id from the status command's
        // params; a result that is not ready yet sleeps one second and polls again, so polling
        // repeats until ready, cancelled or failed.
        if (BaseCmd.statusOK(cmdResult)) {
            BaseFilterStatusCommand.Result serverResult = (BaseFilterStatusCommand.Result) ((CommandStatus<?>) cmdResult).getData();
            if (serverResult.isReady()) {
                addCommand(getDownloadMediaCmd(serverResult));
                mCurrentFileId = cmd.getParams();
            } else if (!isCancelled()) {
                // Poll the status again after a pause.
                sleepInternal();
                addCommand(createFilterStatusCommand(getCurrentFileId()));
            }
        } else if (BaseCmd.statusID_NOT_FOUND(cmdResult) || BaseCmd.statusFAILED(cmdResult) || cmdResult instanceof CommandStatus.ERROR) {
            setResult(cmdResult);
            if (mRetryUploadCount.get() < RETRY_UPLOAD_LIMIT) {
                addUploadMediaCmd();
            }
        }
    }

    private <T> void onUploadFileCompleted(CommandStatus<?> cmdResult) {
        // A successful upload's data is the new server id, which is stored before a fresh apply
        // step is queued with the original command params.
        if (BaseCmd.statusOK(cmdResult)) {
            setCurrentFileId((String) cmdResult.getData());
            addCommand(createApplyFilterCommand(new BaseApplyFilterCommand.Params(getCurrentFileId(), mParams.getCommandParams())));
        } else {
            setResult(cmdResult);
        }
    }

    private <T> void onApplyFilterCompleted(T cmdResult) {
        // OK and ALREADY_IN_PROGRESS both lead to polling the status of the current id, since
        // either way the server is working on it.
        if (BaseCmd.statusOK(cmdResult)) {
            addCommand(createFilterStatusCommand(getCurrentFileId()));
            LOG.d("statusOK");
        } else if (BaseCmd.statusALREARY_IN_PROGRESS(cmdResult)) {
            addCommand(createFilterStatusCommand(getCurrentFileId()));
            LOG.d("statusALREARY_IN_PROGRESS");
        } else if (BaseCmd.statusID_NOT_FOUND(cmdResult)) {
            if (mRetryUploadCount.get() < RETRY_UPLOAD_LIMIT) {
                addUploadMediaCmd();
            }
            setResult(cmdResult);
        } else {
            setResult(cmdResult);
        }
    }

    private void addUploadMediaCmd() {
        // The count grows when an upload is queued, not when it succeeds, so ten queued attempts
        // use up the limit whatever their outcome.
        mRetryUploadCount.incrementAndGet();
        addCommand(createUploadCommand());
    }

    private Command<?, ?> getDownloadMediaCmd(BaseFilterStatusCommand.Result result) {
        // The server returns a relative path; each "/" segment is appended already encoded onto
        // the API host's base URL, so "results/a.jpg" becomes two segments, results and a.jpg,
        // after the host.
        String[] segments = result.getUrl().split("/");
        Uri.Builder uriBuilder = Api.ARTISTO.getApiFactory().getApiHostProvider(getContext().getApplicationContext()).getUrlBuilder();
        for (String segment : segments) {
            uriBuilder.appendEncodedPath(segment);
        }
        String fromUrl = uriBuilder.build().toString();
        return new DownloadFileCommand(getContext(), fromUrl, mParams.getOutputName());
    }

    private void sleepInternal() {
        try {
            // Blocks the executing thread for one second between polls; an interruption is only
            // printed, the interrupt flag stays cleared and polling continues.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected abstract BaseApplyFilterCommand createApplyFilterCommand(BaseApplyFilterCommand.Params params);

    protected abstract T createUploadCommand();

    protected abstract BaseFilterStatusCommand createFilterStatusCommand(String fileId);

    @Override
    public void addCommand(Command<?, ?> cmd) {
        // Once the group is cancelled no handler can extend the chain, which is what ends the
        // polling loop after a cancel.
        if (!isCancelled()) {
            super.addCommand(cmd);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Group result on success: the downloaded file with its content Uri, plus the server id it was
     * produced from.
     */
    public static final class ApplyFilterResult {

        private final MoveFileCommand.FileAndUri mFileAndUri;
        private final String mFileId;

        public ApplyFilterResult(MoveFileCommand.FileAndUri fileAndUri, String fileId) {
            mFileAndUri = fileAndUri;
            mFileId = fileId;
        }

        public MoveFileCommand.FileAndUri getFileAndUri() {
            return mFileAndUri;
        }

        public String getFileId() {
            return mFileId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Result{");
            sb.append("mFileAndUri=").append(mFileAndUri);
            sb.append(", mFileId='").append(mFileId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
