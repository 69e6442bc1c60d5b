package com.zenteno.artisto.content;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.BitmapResizeCommand;
import com.zenteno.artisto.cmd.net.UploadMediaCommandBase;
import com.zenteno.artisto.cmd.net.UploadPhotoCommand;
import com.zenteno.artisto.cmd.net.UploadVideoCommand;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Resizes the source first and then uploads the resized file. A failed resize status is returned
 * without any upload. A subclass that uploads its params as they are gives its upload command
 * through createCommand instead.
 */
public class UploadMediaLoader<P> extends CommandLoader<P, CommandStatus<?>> {

    public UploadMediaLoader(Context context, P params) {
        super(context.getApplicationContext(), params);
    }

    @Override
    public Object loadInBackground() {
        final UploadMediaCommandBase command = createCommand();
        return command != null ? command.execute() : uploadMedia();
    }

    /**
     * The upload command for params that need no resize; null here, so the params are resized
     * first.
     */
    protected UploadMediaCommandBase createCommand() {
        return null;
    }

    public CommandStatus<?> uploadMedia() {
        CommandStatus<?> uploadResult;
        BitmapResizeCommand resizeCommand = new BitmapResizeCommand(getContext(), (BitmapResizeCommand.BitmapResizeParams) getParams());
        final CommandStatus<?> execute = (CommandStatus<?>) resizeCommand.execute();
        if (ArtistoCommand.statusOK(execute)) {
            final BitmapResizeCommand.ResizedImageResult data = (BitmapResizeCommand.ResizedImageResult) execute.getData();
            // The mode setting picks the video or photo command. Both send the file at the path
            // from the resize result.
            uploadResult = (CommandStatus<?>) (isVideo() ? createVideoUploadCommand(data) : createPhotoUploadCommand(data)).execute();
        } else {
            return execute;
        }
        return uploadResult;
    }

    @NonNull
    private UploadPhotoCommand createPhotoUploadCommand(BitmapResizeCommand.ResizedImageResult data) {
        return new UploadPhotoCommand(getContext(), new File(data.getPath()));
    }

    @NonNull
    private UploadVideoCommand createVideoUploadCommand(BitmapResizeCommand.ResizedImageResult data) {
        return new UploadVideoCommand(getContext(), new File(data.getPath()));
    }

}
