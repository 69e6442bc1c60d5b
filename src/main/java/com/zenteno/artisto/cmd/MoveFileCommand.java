/*
 * Copies a source file into a target directory under a free name, registers the copy with the
 * system DownloadManager and returns the copy's File with its download Uri. runMove checks for a
 * directory, and moveSourceFile does the work, turning every failure into a dataless ERROR status.
 * MoveFileParams and FileAndUri are Parcelable, so both params and result can pass through a
 * Parcel. The source file is copied and left in place.
 */
package com.zenteno.artisto.cmd;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenteno.artisto.util.FileUtils;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MoveFileCommand")
public class MoveFileCommand extends Command {

    private final static Log LOG = Log.getLog(MoveFileCommand.class);

    /**
     * Stored exactly as passed; it is used to reach the DownloadManager service.
     */
    private final Context context;

    @Override
    protected Object onExecute() {
        return runMove();
    }

    public MoveFileCommand(Context context, MoveFileParams params) {
        super(params);
        this.context = context;
    }

    /**
     * A null directory gives ERROR without touching the disk. An IOException from the copy is
     * logged at debug level and also gives ERROR, so callers see the same ERROR shape either way.
     */
    protected CommandStatus<FileAndUri> runMove() {
        CommandStatus<FileAndUri> result;
        if (((MoveFileParams) getParams()).directory != null) {
            try {
                result = moveSourceFile();
            } catch (IOException e) {
                LOG.d("error", e);
                result = new CommandStatus.ERROR<FileAndUri>();
            }
        } else {
            result = new CommandStatus.ERROR<FileAndUri>();
        }
        return result;
    }

    private CommandStatus<FileAndUri> moveSourceFile() throws IOException {
        CommandStatus<FileAndUri> result;
        // A null or missing source fails before any directory is created.
        if (((MoveFileParams) getParams()).sourceFile != null && ((MoveFileParams) getParams()).sourceFile.exists()) {
            File destinationDirectory = new File(((MoveFileParams) getParams()).directory);
            // mkdirs also creates missing parents; if it returns false, or if the path exists but
            // is a plain file, the result is ERROR.
            if (!destinationDirectory.exists()) {
                boolean dirsMade = destinationDirectory.mkdirs();
                if (!dirsMade) {
                    return new CommandStatus.ERROR<FileAndUri>();
                }
            } else if (!destinationDirectory.isDirectory()) {
                return new CommandStatus.ERROR<FileAndUri>();
            }
            File destFile = new File(((MoveFileParams) getParams()).directory, ((MoveFileParams) getParams()).fileName);
            // Probes for a free name. If the name already exists, it tries
            // FileUtils.appendIndexToName(name, 1), then 2, and so on, until no file of that name
            // exists.
            int idx = 1;
            while (destFile.exists()) {
                destFile = new File(((MoveFileParams) getParams()).directory,
                        FileUtils.appendIndexToName(((MoveFileParams) getParams()).fileName, idx));
                idx++;
            }
            // The copy runs only when this call created the file; registration below happens
            // either way.
            if (destFile.createNewFile()) {
                FileUtils.copyFile(((MoveFileParams) getParams()).sourceFile, destFile);
            }
            // addToDownloads gives a download id, which DownloadManager resolves to the content
            // Uri returned with the file.
            long downloadId = FileUtils.addToDownloads(getAppContext(), destFile);
            DownloadManager dm = (DownloadManager) getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = dm.getUriForDownloadedFile(downloadId);
            result = new CommandStatus.OK<FileAndUri>(new FileAndUri(destFile, uri));
        } else {
            result = new CommandStatus.ERROR<FileAndUri>();
        }
        return result;
    }

    public Context getAppContext() {
        return context;
    }

    /**
     * equals and hashCode cover all three fields, and null fields compare equal to null. Parcelable
     * so that loader args can carry it (the share bar's copy to Downloads).
     */
    public static class MoveFileParams implements Parcelable {

        /**
         * A path string, turned into a File only inside moveSourceFile.
         */
        private final String directory;
        private final File sourceFile;
        private final String fileName;

        public MoveFileParams(String fileName, String directory, File sourceFile) {
            this.fileName = fileName;
            this.directory = directory;
            this.sourceFile = sourceFile;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MoveFileParams)) return false;

            MoveFileParams that = (MoveFileParams) o;

            if (sourceFile != null ? !sourceFile.equals(that.sourceFile) : that.sourceFile != null)
                return false;
            if (directory != null ? !directory.equals(that.directory) : that.directory != null)
                return false;
            return fileName != null ? fileName.equals(that.fileName) : that.fileName == null;

        }

        @Override
        public int hashCode() {
            int result = fileName != null ? fileName.hashCode() : 0;
            result = 31 * result + (directory != null ? directory.hashCode() : 0);
            result = 31 * result + (sourceFile != null ? sourceFile.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcel constructor reads in the same order: name, directory, source path.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(fileName);
            dest.writeString(directory);
            // A null source is written as a null string, and the Parcel constructor turns it back
            // into a null File.
            dest.writeString(sourceFile != null ? sourceFile.getAbsolutePath() : null);
        }

        protected MoveFileParams(Parcel in) {
            fileName = in.readString();
            directory = in.readString();
            String source = in.readString();
            sourceFile = source != null ? new File(source) : null;
        }

        public static final Creator<MoveFileParams> CREATOR = new Creator<MoveFileParams>() {
            public MoveFileParams createFromParcel(Parcel in) {
                return new MoveFileParams(in);
            }

            public MoveFileParams[] newArray(int size) {
                return new MoveFileParams[size];
            }
        };
    }

    /**
     * Stores the absolute path as a String so it parcels as plain text; getFile builds a new File
     * on each call.
     */
    public static final class FileAndUri implements Parcelable {

        private final String path;
        private final Uri uri;

        public FileAndUri(File path, Uri uri) {
            this.path = path.getAbsolutePath();
            this.uri = uri;
        }

        public File getFile() {
            return new File(path);
        }

        public Uri getUri() {
            return uri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            // The Uri is written as a Parcelable and read back with Uri's class loader, in the
            // same order as the path.
            dest.writeParcelable(uri, flags);
        }

        public static final Creator<FileAndUri> CREATOR = new Creator<FileAndUri>() {
            public FileAndUri createFromParcel(Parcel in) {
                return new FileAndUri(in);
            }

            public FileAndUri[] newArray(int size) {
                return new FileAndUri[size];
            }
        };

        protected FileAndUri(Parcel in) {
            path = in.readString();
            uri = in.readParcelable(Uri.class.getClassLoader());
        }
    }
}
