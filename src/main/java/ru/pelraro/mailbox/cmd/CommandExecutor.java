/*
 * Contract for submitting a command asynchronously or running a command group.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

public interface CommandExecutor {

    <T> Future<T> execute(Command<?, T> cmd);
    Object executeGroup(CommandGroup group);
}
