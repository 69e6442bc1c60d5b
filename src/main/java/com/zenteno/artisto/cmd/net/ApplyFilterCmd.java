/*
 * Runs the video filter flow as a growing chain of commands: apply the filter, poll its status,
 * download the result and move it into the pictures directory. onExecuteCommand looks at each
 * finished command's status and appends the next command, and setResult records the group's
 * outcome. If the server reports ID_NOT_FOUND for the apply, the original file is uploaded again
 * and the filter reapplied with the new id. A FAILED poll allows a single re-upload, and
 * cancellation blocks any further command.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.util.CameraUtils;

import java.io.File;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ApplyFilterCmd")
public class ApplyFilterCmd extends CommandGroup {

    private final static Log LOG = Log.getLog(ApplyFilterCmd.class);

    private final Context mContext;
    @NonNull
    private BaseApplyFilterCommand.Params mParams;
    private String mFileNameAlias;
    private File mOriginalFile;
    /**
     * Set by the first FAILED-triggered re-upload, so a second FAILED ends the flow with that
     * status.
     */
    private boolean mUploadedAfterFailure;

    public ApplyFilterCmd(Context context, @NonNull BaseApplyFilterCommand.Params params, String fileNameAlias, File originalFile) {
        mContext = context;
        mParams = params;
        mFileNameAlias = fileNameAlias;
        mOriginalFile = originalFile;
        addCommand(new ApplyVideoFilterCommand(context, params));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command) {

        Object status = super.onExecuteCommand(command);

        LOG.d("Filter : " + mParams);
        // Both OK and ALREADY_IN_PROGRESS start polling. ID_NOT_FOUND queues an upload and also
        // records that status as the result, and any other status ends the flow.
        if (command instanceof ApplyVideoFilterCommand) {
            if (ArtistoCommand.statusOK(status)) {
                addCommand(new VideoFilterStatusCommand(mContext, mParams.getUploadedFileId()));
                LOG.d("statusOK");
            } else if (ArtistoCommand.statusALREARY_IN_PROGRESS(status)) {
                addCommand(new VideoFilterStatusCommand(mContext, mParams.getUploadedFileId()));
                LOG.d("statusALREARY_IN_PROGRESS");
            } else if (ArtistoCommand.statusID_NOT_FOUND(status)) {
                addCommand(new UploadVideoCommand(getContext(), mOriginalFile));
                setResult(status);
            } else {
                setResult(status);
            }
        } else if (command instanceof UploadVideoCommand && ArtistoCommand.statusOK(status)) {
            final UploadMediaCommand.Result result = (UploadMediaCommand.Result) ((CommandStatus) status).getData();
            String uploadedId = result.getUploadedFileId();
            // Keeps the filter id and square flag and swaps only the uploaded id.
            mParams = new BaseApplyFilterCommand.Params(uploadedId, mParams.getFilterId(), mParams.isSquare());
            addCommand(new ApplyVideoFilterCommand(getContext(), mParams));
        } else if (command instanceof VideoFilterStatusCommand) {
            if (ArtistoCommand.statusOK(status)) {
                final BaseFilterStatusCommand.Result result = (BaseFilterStatusCommand.Result) ((CommandStatus) status).getData();
                // When the result is not ready, this thread sleeps one second and polls again,
                // repeating until ready or cancelled or a non-OK status arrives. A status other
                // than OK, ID_NOT_FOUND or FAILED adds nothing and sets no result.
                if (result.isReady(mContext)) {
                    addCommand(getDownloadMediaCmd(result));
                } else if (!isCancelled()) {
                    sleepInternal();
                    addCommand(new VideoFilterStatusCommand(mContext, mParams.getUploadedFileId()));
                }
            } else if (ArtistoCommand.statusID_NOT_FOUND(status)) {
                setResult(status);
            } else if (ArtistoCommand.statusFAILED(status)) {
                if (!mUploadedAfterFailure) {
                    mUploadedAfterFailure = true;
                    addCommand(new UploadVideoCommand(getContext(), mOriginalFile));
                } else {
                    setResult(status);
                }
            }
        } else if (command instanceof DownloadFileCommand) {
            if (ArtistoCommand.statusOK(status)) {
                // The downloaded File is copied into the pictures directory under mFileNameAlias.
                File resultFile = (File) ((CommandStatus) status).getData();
                final String destDir = CameraUtils.getPictureDirectory(getContext()).getAbsolutePath();
                addCommand(new MoveFileCommand(mContext, new MoveFileCommand.MoveFileParams(mFileNameAlias, destDir, resultFile)));
            } else setResult(status);
        } else if (command instanceof MoveFileCommand) {
            setResult(status);
        }

        return (T) status;
    }

    private Command<?, ?> getDownloadMediaCmd(BaseFilterStatusCommand.Result result) {
        // Splits the server's relative URL on "/" and appends each piece as an already-encoded
        // path segment to the API host builder. For example, "out/a.mp4" adds "out" and then
        // "a.mp4".
        final String urlStr = result.getUrl(getContext());
        String[] urlStrArray = urlStr.split("/");
        Uri.Builder builder = Api.ARTISTO.getApiFactory().getApiHostProvider(getContext()).getUrlBuilder();
        for (String path : urlStrArray) {
            builder.appendEncodedPath(path);
        }
        String url = builder.build().toString();
        return new DownloadFileCommand(getContext(), url, mFileNameAlias);
    }

    private void sleepInternal() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addCommand(Command<?, ?> command) {
        // Once cancelled, new commands are dropped, so every branch of the chain above stops by
        // itself.
        if (!isCancelled())
            super.addCommand(command);
    }

    public Context getContext() {
        return mContext;
    }
}
