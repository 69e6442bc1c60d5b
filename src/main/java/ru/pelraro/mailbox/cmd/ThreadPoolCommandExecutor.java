/*
 * Runs commands on a single worker thread fed by an unbounded queue, so commands execute one at a
 * time in submission order. Each command is wrapped in a FutureTask. Groups run synchronously on
 * the caller's thread.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolCommandExecutor implements CommandExecutor {

    private int POOL_SIZE = 1;

    /**
     * POOL_SIZE must be declared above this field, since instance fields initialise in declaration
     * order.
     */
    private ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public <T> Future<T> execute(final Command<?, T> cmd) {
        FutureTask<T> result = new FutureTask<>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return cmd.execute();
            }
        });
        mThreadPoolExecutor.execute(result);
        return result;
    }

    @Override
    public Object executeGroup(CommandGroup group) {
        return group.execute();
    }
}
