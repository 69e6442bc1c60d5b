/*
 * Waits on the server for a filtered result and saves it on the device. pollFilterStatus repeats a
 * status command built from the file id. Once a status is OK and ready, downloadResult fetches the
 * file from the Api.ARTISTO host and moves it into the picture directory, passing the file alias
 * to both steps. The loop ends when the result is ready, when the status is ID_NOT_FOUND, or when
 * the cancel flag set by finishCancel is seen.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.cmd.net.Api;
import com.zenteno.artisto.cmd.net.BaseFilterStatusCommand;
import com.zenteno.artisto.cmd.net.DownloadFileCommand;
import com.zenteno.artisto.cmd.net.PhotoFilterStatusCommand;
import com.zenteno.artisto.cmd.net.VideoFilterStatusCommand;
import com.zenteno.artisto.util.CameraUtils;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FilterStatusLoader", logLevel = Level.D)
public class FilterStatusLoader extends CommandLoader<FilterStatusLoader.FileIdAndAlias, CommandStatus<?>> {

    private static final Log log = Log.getLog(FilterStatusLoader.class);

    public FilterStatusLoader(Context context, FilterStatusLoader.FileIdAndAlias params) {
        super(context, params);
    }

    @Override
    public Object loadInBackground() {
        return pollFilterStatus();
    }

    // Polls the status once a second until the result is ready, the id is unknown or the load is cancelled.
    public CommandStatus<?> pollFilterStatus() {
        int tries = 0;
        CommandStatus<?> statusResult
                = null;
        while (!isCancelled()) {
            // Builds a new command for each poll, and chooses photo or video again each time from
            // the settings.
            final BaseFilterStatusCommand statusCmd = createStatusCommand();

            statusResult = (CommandStatus<?>) statusCmd.execute();
            BaseFilterStatusCommand.Result result = null;
            // Only an OK status is checked for readiness; any other status, errors included, leads
            // to another poll unless it is ID_NOT_FOUND.
            if (ArtistoCommand.statusOK(statusResult)) {
                result = (BaseFilterStatusCommand.Result) statusResult.getData();
                if (result.isReady(getContext())) {
                    return downloadResult(result);
                }
            }
            // An unknown id can never become ready, so polling stops and this status is returned
            // as it is.
            if (ArtistoCommand.statusID_NOT_FOUND(statusResult)) {
                return statusResult;
            }
            // Logs null when the status was not OK.
            log.d("result filter status : " + result);
            waitBeforeRetry();
            tries++;
        }

        // Reached only after cancellation; the status from the last poll is dropped.
        return new CommandStatus.NOT_COMPLETED();
    }

    /**
     * Rebuilds the result path on the Api.ARTISTO host. Each slash-separated segment is appended
     * already encoded, so "a/b.jpg" yields path segments a and b.jpg.
     */
    private CommandStatus<?> downloadResult(BaseFilterStatusCommand.Result result) {
        final String resUrl = result.getUrl(getContext());
        final String[] split = resUrl.split("/");
        Uri.Builder builder = Api.ARTISTO.getApiFactory().getApiHostProvider(getContext()).getUrlBuilder();
        for (String path : split) {
            builder.appendEncodedPath(path);
        }
        String serverUri = builder.build().toString();
        // The alias is passed to both the download and the move below.
        final DownloadFileCommand command = new DownloadFileCommand(getContext(), serverUri, getParams().fileAlias);
        CommandStatus<File> status = (CommandStatus<File>) command.execute();
        // The file is moved only when the download is OK.
        if (ArtistoCommand.statusOK(status)) {
            final File data = status.getData();
            String pictureDirectory = CameraUtils.getPictureDirectory(getContext()).getAbsolutePath();
            final MoveFileCommand.MoveFileParams moveFileParams =
                    new MoveFileCommand.MoveFileParams(getParams().fileAlias, pictureDirectory, data);
            CommandStatus<MoveFileCommand.FileAndUri> moveStatus = (CommandStatus<MoveFileCommand.FileAndUri>) new MoveFileCommand(getContext(), moveFileParams).execute();
            if (ArtistoCommand.statusOK(moveStatus)) {
                return new CommandStatus.OK(moveStatus.getData());
            }
        }
        // A failed download and a failed move both end here with the same error, so callers cannot
        // tell them apart by status.
        return new CommandStatus.ERROR(new Throwable("can not saving file"));
    }
    @NonNull
    private BaseFilterStatusCommand createStatusCommand() {
        // The file id is the params string of either status command.
        return isVideo()? new VideoFilterStatusCommand(getContext(), getParams().fileId)
                : new PhotoFilterStatusCommand(getContext(), getParams().fileId);
    }
    private void waitBeforeRetry() {
        try {
            // One-second pause between polls, spent on the loader's background thread.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loader params: the server id of the uploaded file and the alias handed to download and move.
     * Equality and hash cover both fields and accept nulls.
     */
    public static class FileIdAndAlias {
        private final String fileId;
        private final String fileAlias;

        public FileIdAndAlias(String fileId, String fileAlias) {
            this.fileId = fileId;
            this.fileAlias = fileAlias;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FileIdAndAlias)) return false;

            FileIdAndAlias that = (FileIdAndAlias) o;

            if (fileId != null ? !fileId.equals(that.fileId) : that.fileId != null) return false;
            return fileAlias != null ? fileAlias.equals(that.fileAlias) : that.fileAlias == null;

        }

        @Override
        public int hashCode() {
            // A null field hashes as 0, so two instances with both fields null hash to 0 and are
            // equal.
            int result = fileId != null ? fileId.hashCode() : 0;
            result = 31 * result + (fileAlias != null ? fileAlias.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("FileIdAndAlias{");
            sb.append("mFileId='").append(fileId).append('\'');
            sb.append(", mFileAlias='").append(fileAlias).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
