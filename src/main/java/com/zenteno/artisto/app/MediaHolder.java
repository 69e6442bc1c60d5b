package com.zenteno.artisto.app;

import android.content.Context;

import com.zenteno.artisto.cmd.FixedPoolCommandHandler;
import com.zenteno.artisto.cmd.SingleThreadCommandHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Runs commands on the pool that their ExecutionPool names: NETWORK (a fixed pool) or DB_POOL (one
 * thread, so database commands run in turn). A command without the annotation runs on NETWORK.
 */
public class MediaHolder {

    public static final String NETWORK = "NETWORK";
    public static final String DB_POOL = "DB_POOL";

    private static MediaHolder sInstance;

    private final Map<String, CommandExecutor> mPools = new HashMap<>();

    private MediaHolder() {
        mPools.put(NETWORK, new FixedPoolCommandHandler());
        mPools.put(DB_POOL, new SingleThreadCommandHandler());
    }

    public static synchronized MediaHolder get(Context context) {
        if (sInstance == null) {
            sInstance = new MediaHolder();
        }
        return sInstance;
    }

    /**
     * The future gives the command's result, a CommandStatus for the commands that submit it.
     */
    @SuppressWarnings("unchecked")
    public Future<CommandStatus<?>> submit(Command<?, ?> command) {
        ExecutionPool pool = command.getExecutionPool();
        CommandExecutor executor = mPools.get(pool == null ? NETWORK : pool.pool());
        return (Future<CommandStatus<?>>) (Future<?>) executor.execute(command);
    }

    /**
     * Runs the command on its pool and waits for its result.
     */
    public CommandStatus<?> executeNow(Command<?, ?> command) throws ExecutionException, InterruptedException {
        return submit(command).get();
    }
}
