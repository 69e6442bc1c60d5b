package com.zenteno.artisto.app;

public interface ProcessingStarter {
    /**
     * Starts processing of the current result; VideoFiltersActivity opens the share screen.
     */
    void initHockeyApp();
}
