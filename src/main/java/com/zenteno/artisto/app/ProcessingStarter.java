package com.zenteno.artisto.app;

public interface ProcessingStarter {
    /**
     * The filter was applied: opens its result; VideoFiltersActivity opens the share screen.
     */
    void openResult();
}
