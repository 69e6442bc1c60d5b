/*
 * Uploads the File given as loader params with UploadPhotoCommand, with no resize step.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.UploadPhotoCommand;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class UploadPhotoLoader extends CommandLoader {

    public UploadPhotoLoader(Context context, File params) {
        super(context, params);
    }

    @Override
    public Object loadInBackground() {
        return uploadPhoto();
    }

    public CommandStatus<?> uploadPhoto() {
        // The raw params must be a File, which the constructor requires.
        final UploadPhotoCommand command = new UploadPhotoCommand(getContext(), (File) getParams());
        return (CommandStatus<?>) command.execute();
    }

}
