package com.zenteno.artisto.content;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.BitmapResizeCommand;
import com.zenteno.artisto.cmd.net.UploadPhotoCommand;
import com.zenteno.artisto.cmd.net.UploadVideoCommand;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Resizes the source first and then uploads the resized file. A failed resize status is returned
 * without any upload.
 */
public class UploadMediaLoader extends CommandLoader<BitmapResizeCommand.BitmapResizeParams, CommandStatus<?>> {

    public UploadMediaLoader(Context context, BitmapResizeCommand.BitmapResizeParams params) {
        super(context.getApplicationContext(), params);
    }

    @Override
    public Object loadInBackground() {
        return uploadMedia();
    }

    public CommandStatus<?> uploadMedia() {
        CommandStatus<?> uploadResult;
        BitmapResizeCommand resizeCommand = new BitmapResizeCommand(getContext(), getParams());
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
