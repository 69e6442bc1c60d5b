/*
 * Base loader for filter commands. On each background load it reuses or creates an
 * ApplyFilterCmdBase through the subclass's createCommand, executes it, and returns a
 * CommandStatus. Cancelling the load cancels and drops the command, so the next load builds a new
 * one. FilterParams is an immutable holder built through its Builder, and subclasses pass it to
 * the command.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.ApplyFilterCmdBase;
import com.zenteno.artisto.cmd.net.BaseApplyFilterCommand;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class FilterCommandLoader extends CommandStatusLoader<FilterCommandLoader.FilterParams, CommandStatus<?>> {

    private ApplyFilterCmdBase command;

    public FilterCommandLoader(Context context, FilterParams params) {
        super(context, params);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeCommand();
    }

    public CommandStatus<?> executeCommand() {
        // The command is created lazily and kept, so a repeated load without a cancellation in
        // between executes the same instance again.
        ApplyFilterCmdBase cmd = command;
        if (cmd == null) {
            cmd = createCommand();
            command = cmd;
        }
        Object result = cmd.execute();
        // execute returns Object. Anything that is not a CommandStatus, including null, becomes an
        // ERROR status.
        if (result instanceof CommandStatus<?>) {
            return (CommandStatus<?>) result;
        }
        return new CommandStatus.ERROR<>("not command status result");
    }

    @Override
    public boolean cancelLoad() {
        if (command != null) {
            command.cancel();
        }
        // Dropping the reference after cancel makes executeCommand create a fresh command on the
        // next load.
        command = null;
        return super.cancelLoad();
    }

    protected abstract ApplyFilterCmdBase createCommand();

    public static final class FilterParams {

        private final BaseApplyFilterCommand.Params commandParams;
        private final String outputName;
        private final File outputFile;

        /**
         * Private, so instances come only from Builder. Any field left unset on the builder stays
         * null.
         */
        private FilterParams(BaseApplyFilterCommand.Params commandParams, String outputName, File outputFile) {
            this.commandParams = commandParams;
            this.outputName = outputName;
            this.outputFile = outputFile;
        }

        public BaseApplyFilterCommand.Params getCommandParams() {
            return commandParams;
        }

        public String getOutputName() {
            return outputName;
        }

        public File getOutputFile() {
            return outputFile;
        }

        public static final class Builder {
            private BaseApplyFilterCommand.Params commandParams;
            private String outputName;
            private File outputFile;

            public Builder setCommandParams(BaseApplyFilterCommand.Params commandParams) {
                this.commandParams = commandParams;
                return this;
            }

            public Builder setOutputName(String outputName) {
                this.outputName = outputName;
                return this;
            }

            public Builder setOutputFile(File outputFile) {
                this.outputFile = outputFile;
                return this;
            }

            public FilterParams build() {
                return new FilterParams(commandParams, outputName, outputFile);
            }
        }
    }
}
