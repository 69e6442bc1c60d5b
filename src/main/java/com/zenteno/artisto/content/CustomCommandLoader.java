/*
 * Runs a photo crop command on the loader's background call and returns its status. The crop
 * parameters given at construction are handed straight to that command.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.CropPhotoCommand;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class CustomCommandLoader extends CommandStatusLoader {

    public CustomCommandLoader(Context context, CropPhotoCommand.CropParams cropParams) {
        super(context, cropParams);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeCommand();
    }

    public CommandStatus<?> executeCommand() {
        return (CommandStatus<?>) new CropPhotoCommand(getContext(), (CropPhotoCommand.CropParams) getParams()).execute();
    }

}
