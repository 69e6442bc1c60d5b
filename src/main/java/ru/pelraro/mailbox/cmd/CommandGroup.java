package ru.pelraro.mailbox.cmd;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs its commands one after another in the order they were added. A subclass reads each
 * command's result in onExecuteCommand, adds the next commands from there and sets the group's
 * result with setResult. The group stops when it is cancelled or has no commands left, and
 * returns its result (null when none was set).
 */
public class CommandGroup extends Command<Object, Object> {

    private final Queue<Command<?, ?>> mCommands = new ConcurrentLinkedQueue<Command<?, ?>>();
    private volatile Command<?, ?> mCurrentCommand;

    public CommandGroup() {
        super(null);
    }

    public void addCommand(Command<?, ?> command) {
        mCommands.add(command);
    }

    @Override
    protected Object onExecute() {
        Command<?, ?> command;
        while (!isCancelled() && (command = mCommands.poll()) != null) {
            mCurrentCommand = command;
            if (isCancelled()) {
                break;
            }
            onExecuteCommand(command);
        }
        mCurrentCommand = null;
        return getResult();
    }

    /**
     * Runs one command and returns its result.
     */
    protected <T> T onExecuteCommand(Command<?, T> command) {
        return command.execute();
    }

    /**
     * Also cancels the command that is running.
     */
    @Override
    public void cancel() {
        super.cancel();
        Command<?, ?> current = mCurrentCommand;
        if (current != null) {
            current.cancel();
        }
    }
}
