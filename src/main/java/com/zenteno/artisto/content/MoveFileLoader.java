/*
 * Moves a file with MoveFileCommand when the loader runs, using the move parameters given at
 * construction, and returns the command's status as the load result.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.MoveFileCommand;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class MoveFileLoader extends CommandStatusLoader {

    public MoveFileLoader(Context context, MoveFileCommand.MoveFileParams params) {
        super(context, params);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeMoveFile();
    }

    /**
     * Runs the move synchronously; the cast relies on the constructor having stored
     * MoveFileCommand.MoveFileParams.
     */
    public CommandStatus<?> executeMoveFile() {
        return (CommandStatus<?>) new MoveFileCommand(getContext(), (MoveFileCommand.MoveFileParams) getParams()
        ).execute();
    }
}
