/*
 * Returns mask status, preferring the local cache. The cached masks are read synchronously through
 * MediaHolder and used only when isCacheValid accepts them. On a miss it fetches status from the
 * server with MasksStatusCommand, then merges that stream into the database with MergeMasksCommand
 * on MediaHolder's submit queue and returns the merge result. A failed server status is returned
 * as is, and the database is left untouched.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.app.ArtistoApplication;
import com.zenteno.artisto.app.MediaHolder;
import com.zenteno.artisto.cmd.LoadCachedMasksCommand;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.net.MasksStatusCommand;
import com.zenteno.artisto.content.entity.MaskStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MasksStatusCommand")
public class MasksStatusLoader extends CommandStatusLoader {

    public static final Log LOG = Log.getLog(MasksStatusLoader.class);

    public MasksStatusLoader(Context context) {
        super(context, null);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return loadMasksStatus();
    }

    public CommandStatus<?> loadMasksStatus() {
        LoadCachedMasksCommand loadCashedMasksCommand = new LoadCachedMasksCommand(getContext());
        try {
            CommandStatus<?> commandStatus = MediaHolder.get(getContext()).executeNow(loadCashedMasksCommand);
            if (BaseCmd.statusOK(commandStatus)) {
                // Copied into a new ArrayList, so the returned list is a separate list from the
                // command's data.
                List<MaskStream.Mask> fromCache = new ArrayList<>((List<MaskStream.Mask>) commandStatus.getData());
                if (isCacheValid(fromCache)) {
                    LOG.d("from cache : " + Arrays.toString(fromCache.toArray()));
                    return new CommandStatus.OK<>(fromCache);
                }
            }
            MasksStatusCommand masksStatusCommand = new MasksStatusCommand(getContext());
            commandStatus = masksStatusCommand.execute();
            if (BaseCmd.statusOK(commandStatus)) {
                MergeMasksCommand mergeMasksCommand = new MergeMasksCommand(getContext(), (MaskStream) commandStatus.getData());
                commandStatus = MediaHolder.get(getContext()).submit(mergeMasksCommand).get();
            }
            return commandStatus;
        } catch (ExecutionException | InterruptedException e) {
            return new CommandStatus.ERROR<>(e);
        }
    }

    private boolean isCacheValid(List<MaskStream.Mask> fromCache) {
        if (!fromCache.isEmpty()) {
            // Only the first cached mask is checked, so its archive and age stand for the whole
            // list.
            MaskStream.Mask maskStatusItem = fromCache.iterator().next();
            // Requires a stored unzipped archive path that still exists on disk; a null path or a
            // deleted file forces a server fetch.
            boolean archivePathInitialized = maskStatusItem.getUzippedArchivePath() != null &&
                    new File(maskStatusItem.getUzippedArchivePath()).exists();
            // The application's cache strategy decides from this mask's last-modified value
            // whether the cache may be used.
            boolean cacheAllowed = ((ArtistoApplication) getContext().getApplicationContext()).getFromCacheStrategy()
                    .isCacheAllowed(maskStatusItem.getLastModified());
            LOG.d("archivePathInitialized = fileExist = " + archivePathInitialized + "cacheAllowed = " + cacheAllowed);
            return archivePathInitialized && cacheAllowed;
        }
        // An empty cache is never valid.
        return false;
    }

}
