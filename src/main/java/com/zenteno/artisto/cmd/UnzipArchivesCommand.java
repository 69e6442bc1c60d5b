/*
 * Extracts each mask archive into its own folder under a destination folder. When at least one
 * succeeds, it asks Voip2 to enumerate the masks found there and records each mask's unpacked
 * path. Archives are handled independently: a failure is collected with its IOException and its
 * mask marked DIRTY, a success is marked DONE, and the archive file is deleted in both cases. The
 * result is ERROR with the failure list when nothing succeeded, otherwise OK with the successful
 * archives. ZipUtils does the extraction and rejects entries whose path resolves outside the
 * target folder.
 */
package com.zenteno.artisto.cmd;

import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.zenteno.artisto.content.entity.MaskAndFile;
import com.zenteno.artisto.content.entity.MaskStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.voip2.Voip2;

@LogConfig(logLevel = Level.D, logTag = "UnzipArchivesCommand")
public class UnzipArchivesCommand extends Command<UnzipArchivesCommand.UnzipParams, Object> {

    private static final Log log = Log.getLog(UnzipArchivesCommand.class);

    /**
     * Used only after at least one archive unpacks, to list the masks present in the destination
     * folder.
     */
    private final Voip2 voip;

    @Override
    protected Object onExecute() {
        return unzipAll();
    }

    public UnzipArchivesCommand(UnzipParams params, Voip2 voip) {
        super(params);
        this.voip = voip;
    }

    protected CommandStatus<?> unzipAll() {
        final long start = System.currentTimeMillis();
        List<MaskAndFile> successArchives = new ArrayList<>();
        List<Pair<MaskAndFile, IOException>> failed = new ArrayList<>();
        for (MaskAndFile archive : getParams().archives) {
            File archiveFile = archive.getFile();
            try {
                final String archiveName = archiveFile.getName();
                final String archiveNameWithoutZip = FilenameUtils.getBaseName(archiveName);
                // An archive named x.zip unpacks into destFolder/x. Any folder already there is
                // deleted first so files from an earlier extraction do not mix with the new ones.
                File destDir = new File(getParams().destFolder, archiveNameWithoutZip);
                if (destDir.exists()) {
                    FileUtils.deleteDirectory(destDir);
                }
                final long st = System.currentTimeMillis();
                ZipUtils.unzipArchive(archiveFile.getAbsolutePath(), destDir.getAbsolutePath());
                final long end = System.currentTimeMillis();
                // Elapsed seconds for this archive, used only in the log line; 1500 ms gives 1.5.
                float delta = Math.abs(st - end) / 1000.0F;
                log.d("delta = " + delta);
                // Copies the mask's lastModified time onto the extracted folder.
                destDir.setLastModified(archive.getMask().getLastModified());
                // Status changes here and in the catch block touch only the in-memory mask; this
                // command does not save them to the database.
                archive.getMask().setCacheStatus(MaskStream.Mask.CacheStatus.DONE.ordinal());
                successArchives.add(archive);
            } catch (IOException e) {
                failed.add(new Pair<>(archive, e));
                archive.getMask().setCacheStatus(MaskStream.Mask.CacheStatus.DIRTY.ordinal());
                log.d("error  unzip file : " + archiveFile.getAbsolutePath(), e);
            }
            // Runs after both the success and the IOException path, so a failed archive is removed
            // as well.
            archiveFile.delete();
        }
        final long end = System.currentTimeMillis();
        long delta = end - start;
        log.d("delta = " + ((float) delta / 1000));

        CommandStatus<?> status;
        // ERROR only when no archive succeeded. An empty archives list therefore gives ERROR with
        // an empty failure list. A partial failure still returns OK with just the successes, and
        // the failure list is not returned.
        if (successArchives.isEmpty()) {
            status = new CommandStatus.ERROR<>(failed);
        } else {
            // Enumeration covers the whole destination folder, so it can also list masks extracted
            // by earlier runs.
            final List<Voip2.MaskInfo> masks = voip.EnumerateMasks(getParams().destFolder.getAbsolutePath());
            // All input archives are passed here, failed ones included. updateMaskPaths removes
            // entries from this params list, but the returned successArchives list is a separate
            // list.
            updateMaskPaths(masks, getParams().archives);
            status = new CommandStatus.OK<>(successArchives);
        }
        return status;
    }

    /**
     * Matches masks by exact name against the enumerated list and takes the path of the first
     * match. A mask that has no unpacked path after the scan is removed through the iterator,
     * which avoids a ConcurrentModificationException. A mask that already had a path and finds no
     * match keeps its old path and stays in the list.
     */
    private void updateMaskPaths(List<Voip2.MaskInfo> masks, List<MaskAndFile> modelMasks) {
        for (Iterator<MaskAndFile> iterator = modelMasks.iterator(); iterator.hasNext(); ) {
            MaskAndFile modelMask = iterator.next();
            for (Voip2.MaskInfo voipMask : masks) {
                if (voipMask.maskName.equals(modelMask.getMask().getName())) {
                    modelMask.getMask().setUzippedArchivePath(voipMask.maskPath);
                    break;
                }
            }
            if (modelMask.getMask().getUzippedArchivePath() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Stream-based extraction helpers used by unzipAll.
     */
    private static class ZipUtils {

        /**
         * Extracts a zip file to a directory.
         *
         * @param zipPath    path to ZIP archive
         * @param folderPath output path
         * @return name of the first entry of the archive
         * @throws java.io.IOException If any of the I/O operations fail
         */
        @Nullable
        public static String unzipArchive(String zipPath, String folderPath) throws IOException {
            ZipInputStream zis = null;
            File destinationFolder = new File(folderPath);
            if (!destinationFolder.exists()) {
                // mkdir creates only the final directory level, so the parent folder must already
                // exist for any entry to be written.
                destinationFolder.mkdir();
            }

            String antivirusStreamPath;
            try {
                zis = new ZipInputStream(new FileInputStream(zipPath));
                ZipEntry entry = zis.getNextEntry();
                // The first entry's name is kept as the return value; an archive with no entries
                // returns null.
                antivirusStreamPath = entry != null ? entry.getName() : null;
                while (entry != null) {
                    String entryName = entry.getName();
                    // Canonical paths resolve "..", so an entry named ../x falls outside
                    // destinationFolder. The whole archive then fails with IOException, and
                    // entries already written stay on disk.
                    if (!isInsideFolder(destinationFolder, new File(destinationFolder, entryName))) {
                        throw new IOException("Zip entry is outside of the target dir: " + entryName);
                    }
                    String outPath = folderPath + File.separator + entryName;

                    // if current entry is a directory, then create this dir
                    if (!entry.isDirectory()) {
                        // The file is opened at outPath directly and its parent folders are not
                        // created here, so a nested file can be written only after its directory
                        // entry.
                        copyEntry(zis, outPath);
                    } else {
                        File folder = new File(outPath);
                        folder.mkdir();
                    }
                    zis.closeEntry();
                    entry = zis.getNextEntry();
                }
                zis.close();
            } finally {
                if (zis != null) {
                    zis.close();
                }
            }
            return antivirusStreamPath;
        }

        private static boolean isInsideFolder(File folder, File file) throws IOException {
            final String folderPath = folder.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            // The added separator keeps a sibling such as /a/bc from passing as inside /a/b.
            return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
        }

        private static void copyEntry(ZipInputStream zis, String outPath) throws IOException {
            int length;
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(outPath));
                // Copies 4096 bytes at a time. ZipInputStream.read returns -1 at the end of the
                // current entry, not of the whole archive.
                byte[] buffer = new byte[4096];
                while ((length = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, length);
                }
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
        }
    }

    /**
     * archives is the same list that updateMaskPaths later shortens.
     */
    public static final class UnzipParams {
        private final List<MaskAndFile> archives;
        private final File destFolder;

        public UnzipParams(List<MaskAndFile> archives, File destFolder) {
            this.archives = archives;
            this.destFolder = destFolder;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Params{");
            sb.append("mArchives=").append(archives);
            sb.append(", mDestFolder=").append(destFolder);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UnzipParams)) return false;

            UnzipParams params = (UnzipParams) o;

            if (archives != null ? !archives.equals(params.archives) : params.archives != null)
                return false;
            if (destFolder != null ? !destFolder.equals(params.destFolder) : params.destFolder != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = archives != null ? archives.hashCode() : 0;
            result = 31 * result + (destFolder != null ? destFolder.hashCode() : 0);
            return result;
        }
    }
}
