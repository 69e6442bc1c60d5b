/*
 * Runs an ApplyFilterCmd on the loader thread and keeps it, so a cancel can reach the running
 * command; the result is always a CommandStatus.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.net.ApplyFilterCmd;
import com.zenteno.artisto.cmd.net.BaseApplyFilterCommand;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ApplyFilterLoader extends CommandLoader {

    private final Context context;
    private final File outputFile;
    private final String alias;
    private final BaseApplyFilterCommand.Params filterParams;
    private ApplyFilterCmd command;

    public ApplyFilterLoader(Context context, BaseApplyFilterCommand.Params params, String alias, File outputFile) {
        super(context, params);
        this.context = context.getApplicationContext();
        filterParams = params;
        this.alias = alias;
        this.outputFile = outputFile;
    }

    @Override
    public Object loadInBackground() {
        return executeFilter();
    }

    public CommandStatus<?> executeFilter() {
        // Reuses the command built by an earlier load unless cancelLoad cleared it.
        ApplyFilterCmd cmd = command;
        if (cmd == null) {
            cmd = new ApplyFilterCmd(context, filterParams, alias, outputFile);
            command = cmd;
        }
        final Object execute = cmd.execute();
        // Anything else, null included, becomes an ERROR carrying a short message.
        return execute instanceof CommandStatus ? (CommandStatus) execute : new CommandStatus.ERROR<String>("not command status result");
    }

    @Override
    public boolean cancelLoad() {
        if (command != null) {
            command.cancel();
        }
        // Dropping the cancelled command makes the next load build a new one.
        command = null;
        return super.cancelLoad();
    }
}
