/*
 * Uploads the File given as loader params with UploadVideoCommand, with no resize step.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.UploadVideoCommand;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class UploadVideoLoader extends CommandLoader {

    public UploadVideoLoader(Context context, File params) {
        super(context, params);
    }

    @Override
    public Object loadInBackground() {
        return uploadVideo();
    }

    public CommandStatus<?> uploadVideo() {
        // The raw params must be a File, which the constructor requires.
        final UploadVideoCommand command = new UploadVideoCommand(getContext(), (File) getParams());
        return (CommandStatus<?>) command.execute();
    }
}
