package com.zenteno.artisto.cmd;

import android.content.Context;

import com.zenteno.artisto.cmd.net.DownloadFileCommand;
import com.zenteno.artisto.content.entity.MaskAndFile;
import com.zenteno.artisto.content.entity.MaskStream;
import com.zenteno.artisto.util.CameraUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.voip2.Voip2;

/**
 * Downloads the archive of each mask, unpacks the archives into the masks directory
 * (UnzipArchivesCommand, which takes the masks' paths from voip) and marks the unpacked masks DONE
 * in the cache. The result is the unzip status: OK with the unpacked masks and their archives.
 * A mask whose archive fails to download is left out.
 */
public class GetMasksContentCommand extends CommandGroup {

    private final Context appContext;
    /**
     * The masks whose downloads are still queued, in the order of the downloads.
     */
    private final Deque<MaskStream.Mask> pending;
    private final List<MaskAndFile> archives = new ArrayList<>();

    public GetMasksContentCommand(Context context, List<MaskStream.Mask> masks, Voip2 voip) {
        appContext = context.getApplicationContext();
        pending = new ArrayDeque<>(masks);
        for (MaskStream.Mask mask : masks) {
            addCommand(new DownloadFileCommand(appContext, mask.getArchiveUrl(), mask.getName() + ".zip"));
        }
        // The unzip params hold the archives list itself, which the downloads fill before it runs.
        addCommand(new UnzipArchivesCommand(new UnzipArchivesCommand.UnzipParams(archives,
                CameraUtils.getMasksDirectory(appContext)), voip));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command) {
        T status = super.onExecuteCommand(command);
        if (command instanceof DownloadFileCommand) {
            MaskStream.Mask mask = pending.poll();
            if (BaseCmd.statusOK(status)) {
                archives.add(new MaskAndFile(mask, ((CommandStatus<File>) status).getData()));
            }
        } else if (command instanceof UnzipArchivesCommand) {
            setResult(status);
            if (BaseCmd.statusOK(status)) {
                List<MaskStream.Mask> unpacked = new ArrayList<>();
                for (MaskAndFile archive : ((CommandStatus<List<MaskAndFile>>) status).getData()) {
                    unpacked.add(archive.getMask());
                }
                addCommand(new MaskCacheStatusCommand.SetMasksDoneCommand(appContext, unpacked));
            }
        }
        return status;
    }
}
