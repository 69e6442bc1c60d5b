/*
 * Runs LoadHotStreamCommand on the loader's background call and returns its status. It takes no
 * parameters and passes null to the base loader.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.LoadHotStreamCommand;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class HotStreamLoader extends CommandStatusLoader {

    public HotStreamLoader(Context context) {
        super(context, null);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeHotStream();
    }

    public CommandStatus<?> executeHotStream() {
        return new LoadHotStreamCommand(getContext()).execute();
    }

}
