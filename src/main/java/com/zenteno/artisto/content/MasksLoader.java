/*
 * Loads the mask list cache-first. It runs the cached-masks command on MediaHolder's submit queue
 * and, if that succeeds with a non-empty list, returns that list. Otherwise it runs the content
 * command with the masks given at construction and the Voip2 instance, then unwraps each returned
 * mask-and-file entry back to its mask. Both futures are awaited on the loader's own background
 * thread, so the two commands run one after the other.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.app.MediaHolder;
import com.zenteno.artisto.cmd.GetMasksContentCommand;
import com.zenteno.artisto.cmd.LoadCachedMasksCommand;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.content.entity.MaskAndFile;
import com.zenteno.artisto.content.entity.MaskStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.voip2.Voip2;

public class MasksLoader extends CommandStatusLoader {

    private final Voip2 voip;

    public MasksLoader(Context context, Voip2 voip, List<MaskStream.Mask> masks) {
        super(context, MaskStream.makeMasksCopy(masks));
        this.voip = voip;
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return loadMasks();
    }

    public CommandStatus<?> loadMasks() {
        LoadCachedMasksCommand loadCashedMasksCommand = new LoadCachedMasksCommand(getContext());
        Future<CommandStatus<?>> future = MediaHolder.get(getContext()).submit(loadCashedMasksCommand);
        try {
            CommandStatus<?> commandStatus = future.get();
            if (BaseCmd.statusOK(commandStatus)) {
                List<MaskStream.Mask> list = (List<MaskStream.Mask>) commandStatus.getData();
                // An empty cached list is treated like a failed lookup and falls through to the
                // content command.
                if (!list.isEmpty()) {
                    return new CommandStatus.OK<List<MaskStream.Mask>>(list);
                }
            }
            GetMasksContentCommand getMasksContentCommand = new GetMasksContentCommand(getContext(),
                    (List<com.zenteno.artisto.content.entity.MaskStream.Mask>) getParams(), voip);
            List<? extends MaskAndFile> masksAndFiles;
            future = MediaHolder.get(getContext()).submit(getMasksContentCommand);
            commandStatus = future.get();
            if (BaseCmd.statusOK(commandStatus)) {
                masksAndFiles = (List<? extends MaskAndFile>) commandStatus.getData();
                List<MaskStream.Mask> masks = new ArrayList<>();
                for (MaskAndFile maskAndFile : masksAndFiles) {
                    masks.add(maskAndFile.getMask());
                }
                // A failed content status is returned unchanged; only a success is rewrapped as a
                // plain mask list.
                commandStatus = new CommandStatus.OK(masks);
            }
            return commandStatus;
        } catch (InterruptedException | ExecutionException e) {
            // Interruption, or an exception thrown inside either command, becomes an ERROR status
            // instead of propagating.
            return new CommandStatus.ERROR<>(e);
        }
    }

}
