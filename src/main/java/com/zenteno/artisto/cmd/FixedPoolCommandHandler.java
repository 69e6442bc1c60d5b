/*
 * Gives the inherited dispatcher a fixed pool of twelve threads as the executor it gets from
 * createExecutor.
 */
package com.zenteno.artisto.cmd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FixedPoolCommandHandler extends ExecutorCmdDispatcher {

    @Override
    protected ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(12);
    }
}
