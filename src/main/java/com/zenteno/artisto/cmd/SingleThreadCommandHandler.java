/*
 * Gives the inherited dispatcher a single-thread executor, so tasks submitted to it run one at a
 * time in submission order.
 */
package com.zenteno.artisto.cmd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadCommandHandler extends ExecutorCmdDispatcher {
    @Override
    protected ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor();
    }
}
