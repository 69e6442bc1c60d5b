/*
 * Runs whichever upload command the given VK upload strategy builds for this context and returns
 * that command's status. The caller chooses the upload flow by choosing the strategy.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.VkUploadStrategy;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class FactoryCommandLoader<T extends VkUploadStrategy> extends CommandStatusLoader {

    public FactoryCommandLoader(Context context, T params) {
        super(context, params);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeCommand();
    }

    public CommandStatus<?> executeCommand() {
        return (CommandStatus<?>) ((VkUploadStrategy) getParams()).createUploadCommand(getContext()).execute();
    }

}
