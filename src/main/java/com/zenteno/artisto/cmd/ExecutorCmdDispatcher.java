/*
 * Command executor that runs single commands on an executor service chosen by the subclass, while
 * command groups run synchronously on the caller's thread.
 */
package com.zenteno.artisto.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroup;

public abstract class  ExecutorCmdDispatcher implements CommandExecutor {

    private ExecutorService executor;

    public ExecutorCmdDispatcher(){
        // createExecutor is called from this constructor, before any subclass constructor body, so
        // an implementation must not depend on subclass fields.
        executor = createExecutor();
    }

    protected abstract ExecutorService createExecutor();

    @Override
    public <T> Future<T> execute(final Command<?,T> command) {
        // The task itself is returned as the future, so get() yields command.execute()'s result or
        // its exception, and cancelling it cancels the run; the Future from submit is not kept.
        FutureTask<T> task = new FutureTask<>(
                new Callable<T>() {
            @Override
            public T call() throws Exception {
                return command.execute();
            }
        });

        executor.submit(task);

        return task;
    }

    @Override
    public Object executeGroup(CommandGroup group) {
        // Blocks the calling thread until the whole group has finished.
        return group.execute();
    }
}
