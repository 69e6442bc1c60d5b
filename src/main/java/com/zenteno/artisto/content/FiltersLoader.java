/*
 * Base loader for fetching filters. The background call runs the fetch command a subclass builds,
 * and null is passed up as params.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.FetchFiltersCommandBase;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class FiltersLoader extends CommandStatusLoader {

    public FiltersLoader(Context context) {
        super(context, null);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeCommand();
    }

    public CommandStatus<?> executeCommand() {
        return createFiltersCommand().execute();
    }

    /**
     * Called on every executeCommand, so each load gets a new command.
     */
    protected abstract FetchFiltersCommandBase createFiltersCommand();

}
